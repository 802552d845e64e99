/*
 * Runs on its own thread for one dispatched cache: it sends the cache's input records to an
 * execution node as CSV, reads the node's CSV reply into the cache's output, and reports the
 * outcome to the QueueProcessor. An IOException while sending, or an IOException or
 * RuntimeException while reading, leads to queueProcessorFailed and an early return; otherwise
 * queueProcessorSuccess is called.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.simplecluster.io.ICsvRecordsConsumer;
import com.garnolor.simplecluster.io.SCCsvReader;
import com.garnolor.simplecluster.io.SCCsvWriter;

import java.io.IOException;

public class RecordCacheProcessor implements Runnable {
  private final ExecNodeConnection execNodeConnection;

  private final InputOutputRecordCaches recordCache;

  private final QueueProcessor queueProcessor;

  public RecordCacheProcessor(InputOutputRecordCaches recordCache,
      ExecNodeConnection execNodeConnection, QueueProcessor queueProcessor) {
    this.recordCache = recordCache;
    this.execNodeConnection = execNodeConnection;
    this.queueProcessor = queueProcessor;
  }

  @Override
  public void run() {
    final SCCsvWriter writer =
        new SCCsvWriter(this.execNodeConnection.getOutputStreamToSendNonZeroData(), this.recordCache
            .getRecordsProducer());

    try {
      // The input command must precede the records written on the same connection.
      this.execNodeConnection.sendingInputCmd();
      writer.write();
    } catch (IOException ex) {
      queueProcessor.queueProcessorFailed(this.execNodeConnection, this.recordCache);
      return;
    }

    final SCCsvReader reader =
        new SCCsvReader(this.execNodeConnection.getInputStreamToReceiveNonZeroData(),
            new CsvConsumer());

    try {
      reader.read();
    } catch (IOException | RuntimeException ex) {
      queueProcessor.queueProcessorFailed(this.execNodeConnection, this.recordCache);
      return;
    }

    // success
    queueProcessor.queueProcessorSuccess(this.execNodeConnection, this.recordCache);
  }

  /**
   * Each parsed row goes into the cache's output, and endOfRecords hands the collected output on.
   * An interrupt there becomes a RuntimeException, which the read handler in run treats as a
   * failure.
   */
  private class CsvConsumer implements ICsvRecordsConsumer {
    @Override
    public void endOfRecords() {
      try {
        recordCache.putOutputRecords(); // there does not have to be any data
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }

    @Override
    public void putRecord(String[] rowFields) {
      recordCache.putOutputRecord(rowFields);
    }

  }
}
