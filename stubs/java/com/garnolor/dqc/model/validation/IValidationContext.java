// Stand-in for the host's validation context.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {
    void addMessage(Severity severity, String key, Object[] args, String path);

    void addMessage(Severity severity, String key, Object[] args, PathContext path);

    ModelMessages getMessages();

    /** The model being validated. */
    IModel getValidateContext();
}
