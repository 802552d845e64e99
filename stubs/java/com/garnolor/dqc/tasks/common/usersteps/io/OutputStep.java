// Stand-in for the host's output step of a plan: its record format is what reaches it.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

public class OutputStep extends IOStepBase {
    public OutputStep(String id, IRecordFormat fmt) {
        super(id, false, fmt);
    }
}
