/*
 * Holds n+1 InputOutputRecordCaches, each tracked by an int state guarded by this object's
 * monitor. The producer fills caches through putBatch, and QueueProcessor takes full ones with
 * getCacheToProcess and gives them back through idleCache on success or returnCache on failure.
 * Column readers and writers are built once here and shared by every cache, as is one QueueBatcher
 * for output. flush pushes the last partial cache, and flushOutputRecords ends the run.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.parse.SchemaType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.flow.IQueueInputEndpoint;
import com.garnolor.dqc.model.elements.data.flow.QueueBatcher;

import java.text.ParseException;

/*
 * Pool of record caches; each cache moves through the states IDLE -> BEING_INSERTED -> TO_PROCESS
 * -> PROCESSED and back to IDLE (or back to TO_PROCESS when processing fails).
 */

public class RecordCacheQueue {
  private final RecordCacheWithState[] caches;

  private final ILogger logger;

  private final QueueBatcher queueBatcher;

  private boolean closed = false;

  public RecordCacheQueue(IQueueInputEndpoint outEp, IRecordFormat inFmt, IRecordFormat outFmt,
      int[] inColumnMappings, int n, int chunkSize, ILogger logger) {
    this.logger = logger;
    // With n = 4 this creates 5 caches, all starting in IDLE.
    this.caches = new RecordCacheWithState[n + 1];

    this.queueBatcher = new QueueBatcher(outEp, 25);

    final ColumnInfo[] inCols = inFmt.getColumns();
    final InputRecordsWriter[] inputWriters = new InputRecordsWriter[inCols.length];

    // Loops over the input columns and reads inColumnMappings[i], so the mapping needs at least
    // that many entries.
    for (int i = 0; i < inCols.length; i++) {
      final int indInCols = inColumnMappings[i];
      final ColumnInfo col = getColumn(indInCols, inFmt);
      // Slot i is model column i and reads the input column the mapping names for it. With
      // mappings {2,0,1}, the writer in slot 0 reads input column 2.
      inputWriters[i] =
          new InputRecordsWriter(inFmt.createBinding(col.getName(), AccessMode.READ), col);
    }

    final ColumnInfo[] outCols = outFmt.getColumns();

    final OutputRecordsWriter[] outputWriters = new OutputRecordsWriter[outCols.length];
    for (int i = 0; i < outputWriters.length; i++) {
      outputWriters[i] = new OutputRecordsWriter(outFmt, outCols[i]);
    }

    for (int i = 0; i < caches.length; i++) {
      caches[i] =
          new RecordCacheWithState(outFmt, chunkSize, inColumnMappings, this.queueBatcher,
              inputWriters, outputWriters);
    }
  }

  /**
   * Blocks until some cache is IDLE; setState(IDLE) and flushOutputRecords wake it. The closed
   * check runs only after a wake with still no idle cache, and then it throws instead of waiting
   * again.
   */
  private RecordCacheWithState findIdleCache() throws InterruptedException {
    RecordCacheWithState cache;
    synchronized (this) {
      while ((cache = findCache(RecordCacheQueue.IDLE)) == null) {
        this.wait();
        if (closed) {
          throw new IllegalStateException("Input record caches already closed.");
        }
      }
    }
    return cache;
  }

  /**
   * @param recs records to put to the cache
   * @return true if cache is full
   * @throws InterruptedException
   */
  public synchronized boolean putBatch(IRecord[] recs) throws InterruptedException {
    // Records go first to the cache currently being filled; an IDLE cache is taken only when none
    // is, and that step may block.
    RecordCacheWithState cache = findCache(RecordCacheQueue.BEING_INSERTED);
    if (cache != null) {
      cache.putRecords(recs);
      if (cache.isFull()) {
        cache.setState(RecordCacheQueue.TO_PROCESS);
        return true;
      } else {
        return false;
      }
    }

    // Waiting inside findIdleCache releases this monitor, so idleCache can run and free a cache.
    cache = this.findIdleCache();
    AssertUtil.assertNotNull(cache, "Internal error.");
    cache.putRecords(recs);
    if (cache.isFull()) {
      cache.setState(RecordCacheQueue.TO_PROCESS);
      return true;
    } else {
      cache.setState(RecordCacheQueue.BEING_INSERTED);
      return false;
    }
  }

  public synchronized void idleCache(InputOutputRecordCaches cache) {
    // Only a PROCESSED cache may return to IDLE, and entering IDLE clears its data and wakes a
    // blocked producer.
    final RecordCacheWithState cacheState = findCache(cache);

    AssertUtil.assertEquals(RecordCacheQueue.PROCESSED, cacheState.state, "Internal error: "
        + cacheState.state);
    cacheState.setState(RecordCacheQueue.IDLE);
  }

  private RecordCacheWithState findCache(InputOutputRecordCaches cache) {
    for (int i = 0; i < this.caches.length; i++) {
      // Matches with equals on the wrapped caches; a cache not in the pool throws.
      if (this.caches[i].getIoCaches().equals(cache)) {
        return this.caches[i];
      }
    }

    throw new IllegalStateException("Internal error.");
  }

  /**
   * Returns the first cache in array order with that state, or null when none has it.
   */
  private RecordCacheWithState findCache(int state) {
    for (int i = 0; i < this.caches.length; i++) {
      if (this.caches[i].state == state) {
        return this.caches[i];
      }
    }

    return null;
  }

  public synchronized InputOutputRecordCaches getCacheToProcess() {
    final RecordCacheWithState cache = findCache(RecordCacheQueue.TO_PROCESS);
    AssertUtil.assertNotNull(cache, "Internal error."); // should not happen
    // Here PROCESSED means handed to a processor, not finished; callers must first see a positive
    // cachesToProcessCount.
    cache.setState(RecordCacheQueue.PROCESSED);

    return cache.getIoCaches();
  }

  public synchronized void returnCache(InputOutputRecordCaches cache) {
    final RecordCacheWithState cacheState = findCache(cache);

    AssertUtil.assertEquals(RecordCacheQueue.PROCESSED, cacheState.state, "Internal error.");
    // The rows that the failed node sent before it failed are dropped; the retry sends them all.
    cache.clearOutput();
    cacheState.setState(RecordCacheQueue.TO_PROCESS);
  }

  /**
   * An index past the last column throws before the array access.
   */
  private static ColumnInfo getColumn(int i, IRecordFormat fmt) {
    final ColumnInfo[] cols = fmt.getColumns();
    if (i >= cols.length) {
      throw new ArrayIndexOutOfBoundsException();
    }
    return cols[i];
  }

  /**
   * Parses each received string with the column's schema type and stores the value into the record
   * through a write binding.
   */
  public static class OutputRecordsWriter {
    private final Binding binding;

    private final SchemaType deserializer;

    public OutputRecordsWriter(IRecordFormat fmt, ColumnInfo col) {
      this.binding = fmt.createBinding(col.getName(), AccessMode.WRITE);
      this.deserializer = SchemaType.getSchemaType(col.getType());
    }

    public void set(IRecord rec, String s) {
      try {
        this.binding.set(rec, this.deserializer.createInstance(s));
      } catch (ParseException ex) {
        // A parse failure surfaces as an unchecked IllegalStateException.
        throw new IllegalStateException("Internal error."); // should not happen
      }
    }
  }

  /**
   * State codes; the transitions between them are driven by putBatch, getCacheToProcess,
   * idleCache, returnCache and flush.
   */
  private static final int IDLE = 0;

  private static final int TO_PROCESS = 1;

  private static final int PROCESSED = 2;

  private static final int BEING_INSERTED = 3;

  private class RecordCacheWithState {
    private final InputOutputRecordCaches ioCaches;

    public RecordCacheWithState(IRecordFormat outFmt, int chunkSize, int[] inColumnMappings,
        QueueBatcher queueBatcher, InputRecordsWriter[] inputWriters,
        OutputRecordsWriter[] outputWriters) {
      this.ioCaches =
          new InputOutputRecordCaches(outFmt, chunkSize, inColumnMappings, queueBatcher,
              inputWriters, outputWriters);
    }

    public InputOutputRecordCaches getIoCaches() {
      return ioCaches;
    }

    private int state = RecordCacheQueue.IDLE;

    public boolean isFull() {
      return this.ioCaches.isInputFull();
    }

    public void putRecords(IRecord[] recs) {
      this.ioCaches.putInputRecords(recs);
    }

    /**
     * Takes the outer monitor; entering IDLE clears the data and notify wakes one thread waiting
     * in findIdleCache.
     */
    public void setState(int state) {
      synchronized (RecordCacheQueue.this) {
        this.state = state;

        if (state == RecordCacheQueue.IDLE) {
          this.ioCaches.clear();
          RecordCacheQueue.this.notify();
        }
      }
    }
  }

  /**
   * Moves every partially filled cache to TO_PROCESS so the final short chunk is sent too. Setting
   * the field directly bypasses setState, which matters only for IDLE.
   */
  public void flush() {
    logger.debug("flush");
    for (int i = 0; i < this.caches.length; i++) {
      if (this.caches[i].state == RecordCacheQueue.BEING_INSERTED) {
        this.caches[i].state = RecordCacheQueue.TO_PROCESS;
      }
    }
  }

  /**
   * Marks the pool closed and wakes a producer waiting for an idle cache so it throws instead of
   * blocking, then closes the shared batcher, which may block.
   */
  public void flushOutputRecords() throws InterruptedException {
    synchronized (this) {
      this.closed = true;
      this.notify();
    }

    queueBatcher.close();
  }

  public synchronized int cachesToProcessCount() {
    int cachesToProcessCount = 0;
    for (int i = 0; i < this.caches.length; i++) {
      if (this.caches[i].state == RecordCacheQueue.TO_PROCESS) {
        cachesToProcessCount++;
      }
    }

    return cachesToProcessCount;
  }

  /**
   * True only when no cache holds pending or in-flight data.
   */
  public synchronized boolean allIdle() {
    for (int i = 0; i < this.caches.length; i++) {
      if (this.caches[i].state != RecordCacheQueue.IDLE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Reads one column value through a read binding and serializes it to text for sending.
   */
  public class InputRecordsWriter {
    private final Binding binding;

    private final boolean isStringType;

    private final SchemaType serializer;

    public InputRecordsWriter(Binding binding, ColumnInfo col) {
      this.binding = binding;
      final RuntimeDataType type = col.getType();
      this.isStringType = type.isString();

      this.serializer = SchemaType.getSchemaType(type);
    }

    private String valueToString(Object v) {
      // A null value is sent as an empty string; any other value goes through the column's schema
      // type.
      if (v == null) {
        return "";
      } else {
        return this.serializer.serializeToString(v);
      }
    }

    public String getValue(IRecord r) {
      return valueToString(binding.get(r));
    }

    public boolean isColumnString() {
      return isStringType;
    }
  }
}
