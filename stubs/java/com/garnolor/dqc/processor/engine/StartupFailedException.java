// Stand-in for the host's StartupFailedException.
package com.garnolor.dqc.processor.engine;

public class StartupFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public StartupFailedException(String msg) {
        super(msg);
    }
}
