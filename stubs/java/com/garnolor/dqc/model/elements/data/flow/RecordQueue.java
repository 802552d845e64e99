// Stand-in for the host's record queue between two steps (unbounded).
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.concurrent.LinkedBlockingQueue;

public class RecordQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {
    private static final IRecord[] END = new IRecord[0];
    private final LinkedBlockingQueue<IRecord[]> batches = new LinkedBlockingQueue<>();
    private boolean ended = false;

    public void putBatch(IRecord[] batch) throws InterruptedException {
        batches.put(batch);
    }

    public void close() throws InterruptedException {
        batches.put(END);
    }

    public synchronized IRecord[] getBatch() throws InterruptedException {
        if (ended) {
            return null;
        }
        IRecord[] batch = batches.take();
        ended = batch == END;
        return ended ? null : batch;
    }
}
