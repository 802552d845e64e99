// Stand-in for the host's batcher: passes full batches on, and on close the rest and the end.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayList;
import java.util.List;

public class QueueBatcher {
    private final IQueueInputEndpoint endpoint;
    private final int batchSize;
    private final List<IRecord> batch = new ArrayList<>();

    public QueueBatcher(IQueueInputEndpoint endpoint, int batchSize) {
        this.endpoint = endpoint;
        this.batchSize = batchSize;
    }

    public synchronized void addRecord(IRecord r) throws InterruptedException {
        batch.add(r);
        if (batch.size() >= batchSize) {
            endpoint.putBatch(batch.toArray(new IRecord[0]));
            batch.clear();
        }
    }

    public synchronized void close() throws InterruptedException {
        if (!batch.isEmpty()) {
            endpoint.putBatch(batch.toArray(new IRecord[0]));
            batch.clear();
        }
        endpoint.close();
    }
}
