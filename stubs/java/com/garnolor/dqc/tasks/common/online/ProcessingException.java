// Stand-in for the host's ProcessingException.
package com.garnolor.dqc.tasks.common.online;

public class ProcessingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessingException(String msg) {
        super(msg);
    }
}
