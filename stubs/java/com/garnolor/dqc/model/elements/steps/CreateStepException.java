// Stand-in for the host's CreateStepException.
package com.garnolor.dqc.model.elements.steps;

public class CreateStepException extends Exception {
    private static final long serialVersionUID = 1L;

    public CreateStepException(String msg) {
        super(msg);
    }
}
