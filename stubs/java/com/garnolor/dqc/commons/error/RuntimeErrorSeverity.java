// Stand-in for the host's runtime error severity.
package com.garnolor.dqc.commons.error;

public enum RuntimeErrorSeverity {
    ERROR
}
