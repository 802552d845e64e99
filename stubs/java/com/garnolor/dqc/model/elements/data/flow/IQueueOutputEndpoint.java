// Stand-in for the host's queue end that a step reads from.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueOutputEndpoint {
    /** The next batch, or null once the queue is closed and drained. */
    IRecord[] getBatch() throws InterruptedException;
}
