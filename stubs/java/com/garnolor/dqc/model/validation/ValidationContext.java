// Stand-in for the host's validation context: collects the messages of one step's validation.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;

public class ValidationContext implements IValidationContext {
    private final IModel model;
    private final ModelMessages messages;
    private final Object source;

    public ValidationContext(IModel model, ModelMessages messages, Object source) {
        this.model = model;
        this.messages = messages;
        this.source = source;
    }

    public void addMessage(Severity severity, String key, Object[] args, String path) {
        messages.addMessage(new ModelMessage(source, severity, key, args, path));
    }

    public void addMessage(Severity severity, String key, Object[] args, PathContext path) {
        addMessage(severity, key, args, path.toString());
    }

    public ModelMessages getMessages() {
        return messages;
    }

    public IModel getValidateContext() {
        return model;
    }
}
