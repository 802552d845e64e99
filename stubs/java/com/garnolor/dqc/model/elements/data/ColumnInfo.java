// Stand-in for the host's column description; equal when name and type are equal.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.util.Objects;

public class ColumnInfo {
    private final RuntimeDataType type;
    private final String name;
    private final AccessMode accessMode;

    public ColumnInfo(RuntimeDataType type, String name, AccessMode accessMode) {
        this.type = type;
        this.name = name;
        this.accessMode = accessMode;
    }

    public RuntimeDataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnInfo && ((ColumnInfo) o).type == type && Objects.equals(((ColumnInfo) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
