// Stand-in for the host's context handed to a running step.
package com.garnolor.dqc.model.environment;

public interface IAlgorithmContext {
    IProcessContext getProcessContext();
}
