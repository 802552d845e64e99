/*
 * Coordinates sending filled record caches to execution nodes. A producer calls putBatch and then
 * allRecordsInserted, while run executes mainLoop on one thread. mainLoop waits on this object's
 * monitor until a cache to process and an idle connection both exist, then starts one
 * RecordCacheProcessor thread per pair. Those threads report back through queueProcessorSuccess or
 * queueProcessorFailed, which return the cache and connection and wake the loop, and the
 * ConnectionsChecker thread started in the constructor refreshes connections periodically and
 * wakes it too. Once all records are inserted, the last partial cache is flushed and the loop ends
 * when every cache is idle again; then output is flushed, connections closed and stopSemaphore
 * released.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.Semaphore;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.io.IOException;

public class QueueProcessor implements Runnable {
  private static final long CHECK_CONNECTIONS_EACH_SECS = 10;

  private volatile boolean stopped = false;

  private final RecordCacheQueue recordCacheQueue;

  private final ExecNodesConnections connections;

  private final Semaphore stopSemaphore;

  private boolean flushProcessed = false;

  private boolean allRecordsInserted = false;

  private final Thread connectionsCheckerThread;

  private final ConnectionsChecker connectionsChecker;

  private final ILogger logger;

  /**
   * The checker reads this before each sleep, so a change takes effect from its next pause.
   */
  public long checkConnectionsEachSecs = CHECK_CONNECTIONS_EACH_SECS;

  public QueueProcessor(RecordCacheQueue recordCacheQueue, ExecNodesConnections connections,
      Semaphore stopSemaphore, ILogger logger) {
    this.recordCacheQueue = recordCacheQueue;
    this.connections = connections;
    this.stopSemaphore = stopSemaphore;
    this.logger = logger;
    this.connectionsChecker = new ConnectionsChecker();
    this.connectionsCheckerThread = new Thread(connectionsChecker);
    // The checker starts here, before run is called, so connections are refreshed even before the
    // main loop begins.
    this.connectionsCheckerThread.start();
  }

  private void mainLoop() {
    synchronized (this) {
      mainLoop: while (!stopped) {
        if (connections.size() == 0) {
          logger.fatal("No usable execution node available.");
          this.stopped = true;
          break mainLoop;
        }

        try {
          // Waits only when there is nothing to do: no pending final flush and a minimum of zero.
          // With 3 caches to process and 0 idle connections the minimum is 0, so the loop sleeps
          // until a callback returns a connection; wait releases the monitor so those callbacks
          // can enter.
          if (!finalFlushOccuredAndNotProcessed()
              && Math.min(recordCacheQueue.cachesToProcessCount(),
                  connections.idleConnectionsCount()) == 0) {
            this.wait();
          }
        } catch (InterruptedException ex) {
          logger.info("QueueProcessor interrupted");
          break mainLoop;
        }

        logger.debug("QueueProcessor, just after wait");
        // Moves the partially filled cache to processing exactly once after allRecordsInserted;
        // flushProcessed prevents repeating it.
        if (finalFlushOccuredAndNotProcessed()) {
          recordCacheQueue.flush();
          flushProcessed = true;
        }

        // The flag is required as well, because the pool is also all idle before any input
        // arrives.
        if (recordCacheQueue.allIdle() && allRecordsInserted) {
          // this = all records processed
          stopped = true;
          logger.debug("QueueProcessor set stopped");
          break mainLoop;
        }

        final int cachesToProcessCount = recordCacheQueue.cachesToProcessCount();
        if (cachesToProcessCount == 0) {
          logger.debug("QueueProcessor, cachesToProcessCount = 0");
          continue mainLoop; // spurious wakeup
        }

        final int idleConnectionsCount = connections.idleConnectionsCount();
        if (idleConnectionsCount == 0) {
          logger.debug("QueueProcessor, idleConnectionsCount = 0");
          continue mainLoop; // spurious wakeup
        }

        int cachesProcessed = 0;

        // Dispatch is bounded by both counts: with 2 idle connections and 5 caches, two processors
        // start and the other 3 caches wait for a later pass. A null connection is skipped without
        // consuming a cache.
        for (int i = 0; i < idleConnectionsCount && cachesProcessed < cachesToProcessCount; i++) {
          // schedule for sending
          final ExecNodeConnection idleConnection = connections.getIdleConnection();
          if (idleConnection != null) {
            new Thread(new RecordCacheProcessor(recordCacheQueue.getCacheToProcess(),
                idleConnection, this)).start();
            cachesProcessed++;
          }
        }
      }
    }

    // Runs outside the monitor however the loop ended, closing the cache queue and its batcher; an
    // interrupt here is rethrown unchecked.
    try {
      recordCacheQueue.flushOutputRecords();
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  private boolean finalFlushOccuredAndNotProcessed() {
    return allRecordsInserted && !flushProcessed;
  }

  @Override
  public void run() {
    try {
      try {
        mainLoop();
      } finally {
        // Also when mainLoop throws. interrupt cuts short the checker's sleep so it ends promptly.
        this.connectionsChecker.stop();
        this.connectionsCheckerThread.interrupt();

        logger.debug("QueueProcessor stopped");

        try {
          connections.close();
        } catch (IOException ex) {
          logger.warn("Error when closing connections.", ex);
        }
      }
    } finally {
      // Placed in the outer finally so the semaphore is released even if mainLoop or the cleanup
      // above throws.
      stopSemaphore.V();
    }
  }

  /**
   * Called from a processor thread: the cache goes back to TO_PROCESS for a retry, the connection
   * is handed back as failed, and the main loop is woken to reassess.
   */
  public synchronized void queueProcessorFailed(ExecNodeConnection conn,
      InputOutputRecordCaches recordCache) {
    recordCacheQueue.returnCache(recordCache);
    connections.returnFailedConnection(conn);
    notify();

    logger.debug("QueueProcessor.queueProcessorFailed.notify");
  }

  /**
   * The cache moves from PROCESSED to IDLE, which clears it, and the connection becomes idle
   * again.
   */
  public synchronized void queueProcessorSuccess(ExecNodeConnection conn,
      InputOutputRecordCaches recordCache) {
    recordCacheQueue.idleCache(recordCache);
    connections.returnConnection(conn);
    notify();

    logger.debug("QueueProcessor.queueProcessorSuccess.notify");
  }

  /**
   * The queue's putBatch may block until a cache is idle, so it is called outside this monitor,
   * letting callbacks free caches meanwhile. The loop is notified only when a cache became full,
   * since only then is there new work.
   */
  public void putBatch(final IRecord[] recs) throws InterruptedException {
    synchronized (this) {
      if (stopped) {
        throw new IllegalStateException("Processing already stopped.");
      }
    }

    if (recordCacheQueue.putBatch(recs)) {
      // cache full
      synchronized (this) {
        this.notify();
      }

      logger.debug("QueueProcessor.putBatch.notify");
    }
  }

  public synchronized void allRecordsInserted() {
    // Notifying before setting the flag is harmless: the woken thread cannot resume until this
    // synchronized method returns.
    notify();
    this.allRecordsInserted = true;
  }

  /**
   * Each pass updates connections under the QueueProcessor monitor, so it never runs while
   * mainLoop is checking counts, and wakes the loop when the update reports a change.
   */
  private class ConnectionsChecker implements Runnable {
    private volatile boolean stopped = false;

    private volatile boolean registerNodeNotReachableLogged = false;

    @Override
    public void run() {
      while (!this.stopped) {
        try {
          synchronized (QueueProcessor.this) {
            try {
              if (connections.updateConnections()) {
                QueueProcessor.this.notify();
              }
              this.registerNodeNotReachableLogged = false;
            } catch (Exception ex) {
              // The warning appears once per outage; the flag is reset after the next successful
              // update.
              if (!this.registerNodeNotReachableLogged) {
                QueueProcessor.this.logger
                    .warn("Register node unreachable. Processing will continue with current execution nodes.");
                this.registerNodeNotReachableLogged = true;
              }
            }
          }

          // Sleeps outside the monitor; the interrupt from run ends the sleep and the loop.
          Thread.sleep(QueueProcessor.this.checkConnectionsEachSecs * 1000);
        } catch (InterruptedException ex) {
          this.stopped = true;
        }
      }

    }

    public void stop() {
      this.stopped = true;
    }

  }
}
