// Stand-in for the host's path failure.
package com.garnolor.dqc.resources.local;

public class PathException extends Exception {
    private static final long serialVersionUID = 1L;

    public PathException(String msg) {
        super(msg);
    }
}
