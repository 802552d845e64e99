// Stand-in for the host's queue end that a step writes to.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueInputEndpoint {
    void putBatch(IRecord[] batch) throws InterruptedException;

    /** No batch follows. */
    void close() throws InterruptedException;
}
