// Stand-in for the host's column binding: reads and writes one column of a record.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class Binding {
    private final int index;

    public Binding(int index) {
        this.index = index;
    }

    public Object get(IRecord r) {
        return r.getValue(index);
    }

    public void set(IRecord r, Object value) {
        r.setValue(index, value);
    }
}
