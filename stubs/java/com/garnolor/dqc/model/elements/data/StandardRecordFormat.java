// Stand-in for the host's record format: an ordered column list, fixed once locked.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;

import java.util.ArrayList;
import java.util.List;

public class StandardRecordFormat implements IRecordFormat {
    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked = false;

    public void addColumn(ColumnInfo col) {
        if (locked) {
            throw new IllegalStateException("Record format is locked.");
        }
        columns.add(col);
    }

    public void lock() {
        locked = true;
    }

    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    public Binding createBinding(String columnName, AccessMode mode) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(columnName)) {
                return new Binding(i);
            }
        }
        throw new IllegalArgumentException("No column '" + columnName + "'.");
    }

    public IRecord createNewRecord() {
        final Object[] values = new Object[columns.size()];
        return new IRecord() {
            public Object getValue(int index) {
                return values[index];
            }

            public void setValue(int index, Object value) {
                values[index] = value;
            }
        };
    }
}
