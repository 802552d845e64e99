// Stand-in for the host's reference to a step of a model.
package com.garnolor.dqc.model.elements.steps.refs;

public interface IStepReference {
    Object getStep();
}
