// Stand-in for the host's base of a configurable plan step.
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.IModel;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.IQueueOutputEndpoint;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.elements.steps.EndPointMapping;
import com.garnolor.dqc.model.elements.steps.IComplexStep;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.validation.IValidationContext;

public abstract class ComplexStepConfigBase {
    /** The text the step hands to its base, kept as it is. */
    private final String text;
    private IModel model;
    private String id;

    protected ComplexStepConfigBase(String text) {
        this.text = text;
    }

    /** The base checks nothing of its own. */
    protected void validateStep(IValidationContext ctx) {
    }

    /** The host's way in to the step's validation. */
    public void validate(IValidationContext ctx) {
        validateStep(ctx);
    }

    public void onPropertiesChanged() {
    }

    public IModel getModel() {
        return model;
    }

    public void setModel(IModel model) {
        this.model = model;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract IComplexStep createComplexStep(EndPointMapping[] epm, IAlgorithmContext context) throws Exception;

    /** The queue the endpoint reads from. */
    protected IQueueOutputEndpoint findOutQueue(EndPoint ep, EndPointMapping[] epm) {
        return (IQueueOutputEndpoint) findQueue(ep, epm, true);
    }

    /** The queue mapped to the endpoint; null when there is none and it is not required. */
    protected IQueueInputEndpoint findInQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        return (IQueueInputEndpoint) findQueue(ep, epm, required);
    }

    private static Object findQueue(EndPoint ep, EndPointMapping[] epm, boolean required) {
        for (EndPointMapping m : epm) {
            if (m.getEndPoint() == ep) {
                return m.getQueue();
            }
        }
        if (required) {
            throw new IllegalStateException("Endpoint '" + ep.getName() + "' is not connected.");
        }
        return null;
    }
}
