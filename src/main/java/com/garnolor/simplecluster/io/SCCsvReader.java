/*
 * Parses CSV text from a stream using the SCIOConstants settings, pushes each row to a consumer
 * and counts it, then signals the end of the records.
 */
package com.garnolor.simplecluster.io;

import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;

import java.io.IOException;
import java.io.InputStream;

public class SCCsvReader {

    private final InputStream is;
    private final ICsvRecordsConsumer consumer;

    private int dataCountProcessed = 0;

    public int getDataCountProcessed() {
        return dataCountProcessed;
    }

    public SCCsvReader(InputStream is, ICsvRecordsConsumer consumer) {
        this.is = is;
        this.consumer = consumer;
    }

    public void read() throws IOException {
        CSVLineProvider lp = new CSVLineProvider(SCIOConstants.MAX_LINE_BYTES, SCIOConstants.LINE_SEPARATOR, SCIOConstants.FIELD_SEPARATOR, SCIOConstants.STRING_QUALIFIER, SCIOConstants.STRING_QUALIFIER_ESCAPE);
        lp.open(is, "UTF-8", false);
        ParsedLine line;
        // The count rises only after putRecord returns, and endOfRecords is reached only when
        // parsing ends without an exception.
        while ((line = lp.readLine()) != null) {
            consumer.putRecord(line.getData());
            dataCountProcessed++;
        }
        consumer.endOfRecords();
    }

}
