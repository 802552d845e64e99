// Stand-in for the host's running step.
package com.garnolor.dqc.model.elements.steps;

public interface IComplexStep {
    void run() throws Exception;
}
