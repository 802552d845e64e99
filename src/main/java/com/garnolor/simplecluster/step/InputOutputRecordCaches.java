/*
 * Bundles one input cache and one output cache for the records exchanged with an execution node.
 * Input records are collected until the chunk size is reached and are exposed as a CSV records
 * producer, while output rows are gathered and then sent on through the queue batcher. Clearing
 * can reset both sides or only the output side.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;
import com.garnolor.simplecluster.io.ICsvRecordsProducer;

public class InputOutputRecordCaches {

    private final InputRecordsCache inputCache;
    private final OutputRecordsCache outputCache;

    public InputOutputRecordCaches(IRecordFormat outFmt, int chunkSize, int [] inColumnMappings, QueueBatcher queueBatcher, RecordCacheQueue.InputRecordsWriter [] inputWriters, RecordCacheQueue.OutputRecordsWriter [] outputWriters) {
        super();
        this.inputCache = new InputRecordsCache(chunkSize, inColumnMappings, inputWriters);
        this.outputCache = new OutputRecordsCache(outFmt, queueBatcher, outputWriters);
    }

    public void putInputRecords(IRecord[] recs) {
        inputCache.putRecords(recs);
    }

    public boolean isInputFull() {
        return inputCache.isFull();
    }

    public void clear() {
        inputCache.clear();
        outputCache.clear();
    }

    public void clearOutput() {
        outputCache.clear();
    }

    /**
     * Delegates to the output cache's send, which may wait and is therefore interruptible.
     */
    public void putOutputRecords() throws InterruptedException {
        outputCache.sendData();
    }

    public void putOutputRecord(String[] rowFields) {
        outputCache.putRecord(rowFields);
    }

    public ICsvRecordsProducer getRecordsProducer() {
        return inputCache.getRecordsProducer();
    }

}
