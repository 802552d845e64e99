// Stand-in for the host's InvalidLicenseException.
package com.garnolor.dqc.processor.engine;

public class InvalidLicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String msg) {
        super(msg);
    }
}
