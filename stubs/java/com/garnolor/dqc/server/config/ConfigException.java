// Stand-in for the host's configuration failure.
package com.garnolor.dqc.server.config;

public class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
