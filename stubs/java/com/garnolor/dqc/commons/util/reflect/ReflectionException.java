// Stand-in for the host's reflection failure.
package com.garnolor.dqc.commons.util.reflect;

public class ReflectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReflectionException(Throwable cause) {
        super(cause);
    }
}
