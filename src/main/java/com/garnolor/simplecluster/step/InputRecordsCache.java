/*
 * Collects the input records for one chunk and presents them as a CSV records producer whose
 * column values come from per-column writers. Records are added in batches until the count reaches
 * the chunk size. A producer obtained here reads the live list, so it reflects later puts and
 * clears.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.simplecluster.io.ICsvRecordsProducer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Thread unsafe cache for input records.
 */
public class InputRecordsCache {

    private final Collection<IRecord> records = new ArrayList<IRecord>();
    private final int chunkSize;
    private final RecordCacheQueue.InputRecordsWriter [] writers;

    /**
     * Column i is read through writers[i], so the column count equals the number of writers.
     */
    private class RecordsProducer implements ICsvRecordsProducer {

        private class RecordWrapper implements ICsvRecordWrapper {

            private final IRecord r;

            public RecordWrapper(IRecord r) {
                super();
                this.r = r;
            }

            @Override
            public String getValue(int i) {
            return writers[i].getValue(r);
            }

        }

        @Override
        public Iterator<ICsvRecordWrapper> getRecords() {

            return new Iterator<ICsvRecordWrapper>() {

                // Iterates the shared list directly; putting or clearing records during iteration
                // makes the ArrayList iterator throw ConcurrentModificationException.
                private Iterator<IRecord> recordsIt = records.iterator();

                @Override
                public boolean hasNext() {
                    return recordsIt.hasNext();
                }

                @Override
                public ICsvRecordWrapper next() {
                    return new RecordWrapper(recordsIt.next());
                }

                @Override
                public void remove() {
                    throw new IllegalStateException("Not implemented.");
                }

            };

        }

        /** {@inheritDoc} */
        @Override
        public int getColumnCount() {
            return writers.length;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isColumnString(int i) {
            return writers[i].isColumnString();
        }

    }


    public InputRecordsCache(int chunkSize, int [] inColumnMappings, RecordCacheQueue.InputRecordsWriter [] writers) {
        super();
        this.chunkSize = chunkSize;
        this.writers = writers;
    }

    public boolean isFull() {
        // Fullness is checked before adding, so a batch may overshoot: with chunkSize 100, a cache
        // holding 90 records accepts a batch of 20 and ends at 110.
        return chunkSize <= records.size();
    }

    public void putRecords(IRecord [] recs) {
        // Fails only when the cache is already at or past the chunk size, so callers check isFull
        // between batches.
        AssertUtil.assertFalse(isFull(), "Record cache already full.");
        for (int i = 0; i < recs.length; i++) {
            records.add(recs[i]);
        }
    }

    public void clear() {
        records.clear();
    }

    public ICsvRecordsProducer getRecordsProducer() {
        return new RecordsProducer();
    }

}
