/*
 * Receives parsed CSV rows one by one, then a single end-of-records call.
 */
package com.garnolor.simplecluster.io;

public interface ICsvRecordsConsumer {

    public void putRecord(String[] row);

    public void endOfRecords();

}
