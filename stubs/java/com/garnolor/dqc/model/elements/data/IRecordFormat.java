// Stand-in for the host's record format.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.model.elements.data.bindings.Binding;

public interface IRecordFormat {
    ColumnInfo[] getColumns();
    Binding createBinding(String columnName, AccessMode mode);
    IRecord createNewRecord();
}
