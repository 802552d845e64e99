// Stand-in for the host's CycleInModelDetectedException.
package com.garnolor.dqc.model.elements;

public class CycleInModelDetectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public CycleInModelDetectedException(String msg) {
        super(msg);
    }
}
