// Stand-in for the host's running step base.
package com.garnolor.dqc.model.elements.steps;

public abstract class ComplexStepBase implements IComplexStep {
    public abstract void run() throws Exception;
}
