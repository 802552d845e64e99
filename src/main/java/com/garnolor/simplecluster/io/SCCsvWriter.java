/*
 * Writes every record from a producer as CSV to a stream using the SCIOConstants settings, then
 * closes the stream. An inner adapter feeds the producer's iterator to CsvWriter row by row and
 * counts each row it hands out.
 */
package com.garnolor.simplecluster.io;

import com.garnolor.dqc.io.line.CsvWriter;
import com.garnolor.dqc.io.line.IDataTableProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

public class SCCsvWriter {

    private final OutputStream os;
    private final ICsvRecordsProducer producer;

    private int dataCountProcessed = 0;

    public SCCsvWriter(OutputStream os, ICsvRecordsProducer producer) {
        this.os = os;
        this.producer = producer;
    }

    public void write() throws IOException {
        CsvWriter w = new CsvWriter(false, SCIOConstants.LINE_SEPARATOR, SCIOConstants.FIELD_SEPARATOR,
            SCIOConstants.STRING_QUALIFIER, SCIOConstants.STRING_QUALIFIER_ESCAPE);
        w.write(new DataTableProvider(), new OutputStreamWriter(os, SCIOConstants.CHARSET));
        os.close();
    }

    /**
     * Built once per write call, so it takes exactly one iterator from the producer.
     */
    private class DataTableProvider implements IDataTableProvider {

        private Iterator<ICsvRecordsProducer.ICsvRecordWrapper> recs;
        private ICsvRecordsProducer.ICsvRecordWrapper currentRec;

        public DataTableProvider() {
            this.recs = producer.getRecords();
            this.currentRec = null;
        }

        @Override
        public int getColumnCount() {
            return producer.getColumnCount();
        }

        @Override
        public String[] getColumnNames() {
            // Column names are never supplied; any call fails.
            throw new IllegalStateException("Internal error.");
        }

        @Override
        public String getColumnValue(int index) {
            // Valid only after nextRow has returned true; before that, currentRec is null.
            return currentRec.getValue(index);
        }

        @Override
        public boolean isColumnString(int index) {
            return producer.isColumnString(index);
        }

        @Override
        public boolean nextRow() {
            if (!recs.hasNext())
                return false;
            // Counts rows handed to the writer, so three records give a count of 3 after write.
            dataCountProcessed++;
            currentRec = recs.next();
            return true;
        }

    }

    public int dataCountProcessed() {
        return dataCountProcessed;
    }
}
