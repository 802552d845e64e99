// Stand-in for the host's column types (the few that the stand-in engine knows).
package com.garnolor.dqc.commons.type.runtime;

public enum RuntimeDataType {
    STRING, INTEGER, LONG, FLOAT, BOOLEAN, DATETIME;

    public boolean isString() {
        return this == STRING;
    }
}
