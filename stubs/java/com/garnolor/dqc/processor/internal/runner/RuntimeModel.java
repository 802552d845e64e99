// Stand-in for the host's running model: the running step of each configured step id.
package com.garnolor.dqc.processor.internal.runner;

import java.util.HashMap;
import java.util.Map;

public class RuntimeModel {
    private final Map<String, Object> steps = new HashMap<>();

    public void addStep(String id, Object step) {
        steps.put(id, step);
    }

    /** The path of nested components is not used by this stand-in. */
    public Object getStep(String id, String[] path) {
        return steps.get(id);
    }
}
