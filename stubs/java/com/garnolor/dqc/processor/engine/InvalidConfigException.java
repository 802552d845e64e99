// Stand-in for the host's InvalidConfigException.
package com.garnolor.dqc.processor.engine;

public class InvalidConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigException(String msg) {
        super(msg);
    }
}
