// Stand-in for the host's row source of CsvWriter.
package com.garnolor.dqc.io.line;

public interface IDataTableProvider {
    int getColumnCount();
    String[] getColumnNames();
    String getColumnValue(int index);
    boolean isColumnString(int index);
    boolean nextRow();
}
