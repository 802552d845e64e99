// Stand-in for the host's model: its steps, the messages found while loading it, and a
// validation that adds the messages of each configurable step.
package com.garnolor.dqc.model.elements;

import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.messages.ModelMessage;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.dqc.model.validation.ValidationContext;
import com.garnolor.dqc.tasks.common.config.ComplexStepConfigBase;

import java.util.ArrayList;
import java.util.List;

public class Model implements IModel {
    private final IModelContext context;
    private final List<Object> steps = new ArrayList<>();
    private final List<ModelMessage> loadMessages = new ArrayList<>();

    public Model(IModelContext context) {
        this.context = context;
    }

    public void addStep(Object step) {
        steps.add(step);
        if (step instanceof ComplexStepConfigBase) {
            ((ComplexStepConfigBase) step).setModel(this);
        }
    }

    public void addLoadMessage(ModelMessage msg) {
        loadMessages.add(msg);
    }

    public IStepReference[] getSteps() {
        return steps.stream().map(s -> (IStepReference) () -> s).toArray(IStepReference[]::new);
    }

    public ModelMessages validate() {
        ModelMessages msgs = new ModelMessages();
        loadMessages.forEach(msgs::addMessage);
        for (Object s : steps) {
            if (s instanceof ComplexStepConfigBase) {
                ((ComplexStepConfigBase) s).validate(new ValidationContext(this, msgs, s));
            }
        }
        return msgs;
    }

    public IModelContext getModelContext() {
        return context;
    }
}
