// Stand-in for the host's record: values by column position, reached through bindings.
package com.garnolor.dqc.model.elements.data;

public interface IRecord {
    Object getValue(int index);
    void setValue(int index, Object value);
}
