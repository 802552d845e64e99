// Stand-in for the host's input/output step base: one endpoint with a record format.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.EndPoint;

public abstract class IOStepBase {
    private final String id;
    private final EndPoint endPoint;

    protected IOStepBase(String id, boolean input, IRecordFormat fmt) {
        this.id = id;
        this.endPoint = new EndPoint(this, input ? "out" : "in", !input, false, 1);
        endPoint.setRecordFormat(fmt);
    }

    public String getId() {
        return id;
    }

    public EndPoint[] getEndpoints() {
        return new EndPoint[] {endPoint};
    }
}
