// Stand-in for the host's record of a record-cache step: values by column name.
package com.garnolor.dqc.tasks.common.online;

import java.util.HashMap;
import java.util.Map;

public class StepDataRecord {
    private final Map<String, Object> values = new HashMap<>();

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }
}
