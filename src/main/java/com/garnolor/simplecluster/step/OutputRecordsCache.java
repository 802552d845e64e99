/*
 * Collects output rows as records and later forwards them to a shared QueueBatcher. putRecord
 * turns a string row into a record, setting field i through writer i, and keeps it in an in-memory
 * list; sendData pushes every held record to the batcher in insertion order, and clear empties the
 * list so the object can be reused.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;

import java.util.ArrayList;
import java.util.Collection;

public class OutputRecordsCache {
  private Collection<IRecord> recs = new ArrayList<IRecord>();

  private final QueueBatcher queueBatcher;

  private final RecordCacheQueue.OutputRecordsWriter[] writers;

  private final IRecordFormat outFmt;

  public OutputRecordsCache(IRecordFormat outFmt, QueueBatcher queueBatcher,
      RecordCacheQueue.OutputRecordsWriter[] writers) {
    this.queueBatcher = queueBatcher;
    this.outFmt = outFmt;
    this.writers = writers;
  }

  public void putRecord(String[] rowFields) {
    final IRecord r = createRecord(rowFields);
    this.recs.add(r);
  }

  /**
   * The list is not emptied here, so calling sendData twice without clear forwards the same
   * records twice.
   */
  public void sendData() throws InterruptedException {
    for (final IRecord r : recs) {
      queueBatcher.addRecord(r);
    }
  }

  private IRecord createRecord(String[] fields) {
    final IRecord r = this.outFmt.createNewRecord();
    // The row must carry exactly one field per output column writer, which this assertion checks
    // before any field is set.
    AssertUtil.assertEquals(fields.length, writers.length, "Internal errors."); // should not happen
    for (int i = 0; i < fields.length; i++) {
      writers[i].set(r, fields[i]);
    }
    return r;
  }

  public void clear() {
    recs.clear();
  }
}
