// Stand-in for the host's declared column of an input step.
package com.garnolor.dqc.tasks.common.column;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public class ColumnDef {
    private final String name;
    private final RuntimeDataType type;

    public ColumnDef(String name, RuntimeDataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public RuntimeDataType getType() {
        return type;
    }
}
