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

    /** Writes each message's text to err (every message is an error), sub-messages indented below. */
    public void printMessages(IMessageResources res, Writer out, Writer err) throws IOException {
        print(res, err, "");
        err.flush();
    }

    private void print(IMessageResources res, Writer w, String indent) throws IOException {
        for (ModelMessage m : messages) {
            w.write(indent + m.getSeverity() + " " + m.getPath() + ": " + res.getMessage(m.getKey(), m.getArgs()) + "\n");
            m.getSubMessages().print(res, w, indent + "    ");
        }
    }
}
