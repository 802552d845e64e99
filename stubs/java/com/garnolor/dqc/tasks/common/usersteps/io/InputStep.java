// Stand-in for the host's input step of a plan: declares its columns.
package com.garnolor.dqc.tasks.common.usersteps.io;

import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.tasks.common.column.ColumnDef;

public class InputStep extends IOStepBase {
    private final ColumnDef[] columns;

    public InputStep(String id, ColumnDef[] columns, IRecordFormat fmt) {
        super(id, true, fmt);
        this.columns = columns;
    }

    public ColumnDef[] getColumns() {
        return columns;
    }
}
