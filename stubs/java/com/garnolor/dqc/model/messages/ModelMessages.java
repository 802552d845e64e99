// Stand-in for the host's message list.
package com.garnolor.dqc.model.messages;

import com.garnolor.dqc.commons.messages.IMessageResources;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ModelMessages {
    private final List<ModelMessage> messages = new ArrayList<>();

    public void addMessage(ModelMessage msg) {
        messages.add(msg);
    }

    public List<ModelMessage> getMessages() {
        return messages;
    }

    /** True when any message is an error. */
    public boolean isFatal() {
        return messages.stream().anyMatch(m -> m.getSeverity() == Severity.ERROR);
    }

    /** Writes each message's text, errors to err and the rest to out; sub-messages indented below. */
    public void printMessages(IMessageResources res, Writer out, Writer err) throws IOException {
        print(res, out, err, "");
    }

    private void print(IMessageResources res, Writer out, Writer err, String indent) throws IOException {
        for (ModelMessage m : messages) {
            Writer w = m.getSeverity() == Severity.ERROR ? err : out;
            w.write(indent + m.getSeverity() + " " + m.getPath() + ": " + res.getMessage(m.getKey(), m.getArgs()) + "\n");
            m.getSubMessages().print(res, out, err, indent + "    ");
        }
        out.flush();
        err.flush();
    }
}
