// Stand-in for the host's InvalidPluginConfigurationException.
package com.garnolor.dqc.processor.engine;

public class InvalidPluginConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPluginConfigurationException(String msg) {
        super(msg);
    }
}
