// Stand-in for the host's model (a plan).
package com.garnolor.dqc.model.elements;

import com.garnolor.dqc.model.elements.steps.refs.IStepReference;
import com.garnolor.dqc.model.environment.IModelContext;
import com.garnolor.dqc.model.messages.ModelMessages;

public interface IModel {
    IStepReference[] getSteps();
    ModelMessages validate();
    IModelContext getModelContext();
}
