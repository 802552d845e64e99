/*
 * Supplies rows to be written as CSV through an iterator, along with the column count and a string
 * flag for each column.
 */
package com.garnolor.simplecluster.io;

import java.util.Iterator;

public interface ICsvRecordsProducer {
    public Iterator<ICsvRecordWrapper> getRecords();
    public boolean isColumnString(int index);
    public int getColumnCount();

    public interface ICsvRecordWrapper {
        public String getValue(int index);
    }
}
