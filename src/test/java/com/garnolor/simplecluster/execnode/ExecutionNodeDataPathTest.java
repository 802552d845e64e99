/*
 * Drives one execution node's data port directly, with no registry involved. A dispatcher is
 * started on a free port with a per-test temporary folder as its work file system, and
 * ExecNodeConnection sends it a plan, then chunks of CSV rows, reading each answered chunk back
 * before sending the next. The sample plan returns rows unchanged, so each reply is compared with
 * what was sent. The dispatcher's handler list is used to see the open connection and its counts,
 * and to wait until the node has dropped the connection and its unpacked plan.
 */
package com.garnolor.simplecluster.execnode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.simplecluster.ClusterFixture;
import com.garnolor.simplecluster.execnode.component.SCExecuteNodeRequestDispatcher;
import com.garnolor.simplecluster.execnode.component.SCExecuteNodeRequestHandler.SCExecuteNodeRequestHandlerInfo;
import com.garnolor.simplecluster.io.ICsvRecordsConsumer;
import com.garnolor.simplecluster.io.ICsvRecordsProducer;
import com.garnolor.simplecluster.io.SCCsvReader;
import com.garnolor.simplecluster.io.SCCsvWriter;
import com.garnolor.simplecluster.step.ExecNodeConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutionNodeDataPathTest {
    /**
     * Plan folder shared by all tests, resolved against the working directory the tests run in.
     */
    private static final LocalFileSystem SAMPLE = new LocalFileSystem(new File("stubs/sample/plans"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SCExecuteNodeRequestDispatcher dispatcher;
    private int port;

    @Before
    public void startNode() throws Exception {
        port = ClusterFixture.freePort();
        // as SCExecuteNodeComponentInstance.start does
        dispatcher = new SCExecuteNodeRequestDispatcher(port, new StderrLogger("node"), new LocalFileSystem(tmp.getRoot()), null, null);
        // Started before each test and stopped after it, so every test gets a fresh node on a new
        // port.
        dispatcher.start();
    }

    @After
    public void stopNode() {
        dispatcher.stop();
    }

    private ExecNodeConnection connect(boolean compressed) throws Exception {
        // The same port fills both port arguments because this dispatcher listens on one port. The
        // flag selects compressed chunks.
        return new ExecNodeConnection("localhost", port, port, new StderrLogger("step"), compressed);
    }

    private static List<String[]> sendChunk(ExecNodeConnection conn, final String[][] rows) throws Exception {
        // Announces an input chunk before its rows. The node's answer to a chunk is read in full
        // below before the next chunk is announced.
        conn.sendingInputCmd();
        new SCCsvWriter(conn.getOutputStreamToSendNonZeroData(), new ICsvRecordsProducer() {
            public Iterator<ICsvRecordWrapper> getRecords() {
                return Arrays.stream(rows).map(r -> (ICsvRecordWrapper) i -> r[i]).iterator();
            }

            public boolean isColumnString(int index) {
                // Only column 1 is written as a string, so "Ann, 'A'" exercises quoting. Columns 0
                // and 2, including an empty score, are written as non-string values.
                return index == 1;
            }

            public int getColumnCount() {
                return 3;
            }
        }).write();
        final List<String[]> back = new ArrayList<>();
        new SCCsvReader(conn.getInputStreamToReceiveNonZeroData(), new ICsvRecordsConsumer() {
            public void putRecord(String[] row) {
                back.add(row);
            }

            // Rows are already collected in putRecord, so the end of the chunk needs no action.
            public void endOfRecords() {
            }
        }).read();
        return back;
    }

    private void awaitNoHandlers() throws InterruptedException {
        // Handlers are removed only after the node notices the closed socket, so this polls for up
        // to 5 s at 50 ms steps instead of checking once. The final assertion fails if any handler
        // remains.
        long end = System.currentTimeMillis() + 5000;
        while (dispatcher.getHandlersInfo().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, dispatcher.getHandlersInfo().length);
    }

    @Test
    public void compressedChunksComeBackRowForRowAndTheHandlerIsShownWhileOpen() throws Exception {
        ExecNodeConnection conn = connect(true);
        assertTrue(conn.sendConfiguration(SAMPLE, "plan.xml"));
        // Covers a comma and single quotes inside a string, an empty score, a negative score and
        // non-ASCII letters.
        String[][] first = {{"1", "Ann, 'A'", "1.5"}, {"2", "Bob", ""}, {"3", "Čeněk", "-2.25"}};
        // An empty string in column 1 and a trailing backslash must also survive the trip to the
        // node and back.
        String[][] second = {{"4", "", "0.0"}, {"5", "Eve\\", "7.0"}};
        assertArrayEquals(first, sendChunk(conn, first).toArray());
        assertArrayEquals(second, sendChunk(conn, second).toArray());

        SCExecuteNodeRequestHandlerInfo[] infos = dispatcher.getHandlersInfo();
        assertEquals(1, infos.length);
        assertEquals("localhost", infos[0].getClientHostname());
        // Counts add up over both chunks on one connection: 3 rows and then 2 rows give 5 in and 5
        // out.
        assertEquals(5, infos[0].getInputRecordsProcessed());
        assertEquals(5, infos[0].getOutputRecordsProcessed());
        File configDir = new File(infos[0].getConfigDir());
        // The plan is unpacked under a "plans" folder in the handler's config folder, the same
        // name as the sample folder it was packed from.
        assertTrue(new File(configDir, "plans/plan.xml").isFile());

        conn.close();
        awaitNoHandlers();
        // Closing the connection removes both the handler and its unpacked config folder.
        assertFalse(configDir.exists());
    }

    @Test
    public void planWithoutOutputStepIsRefusedAndTheNodeServesTheNextConnection() throws Exception {
        File plans = tmp.newFolder("bad");
        // A plan with only an input step. The node refuses it, and sendConfiguration reports that
        // by returning false, not by throwing.
        Files.writeString(new File(plans, "plan.xml").toPath(),
                "<purity-config><step id=\"in\" className=\"InputStep\"><column name=\"a\" type=\"string\"/></step></purity-config>");
        ExecNodeConnection bad = connect(false);
        assertFalse(bad.sendConfiguration(new LocalFileSystem(plans), "plan.xml"));
        // The refused connection must not leave a handler behind. The next connection on the same
        // port must still be served.
        awaitNoHandlers();

        ExecNodeConnection good = connect(false);
        assertTrue(good.sendConfiguration(SAMPLE, "plan.xml"));
        String[][] rows = {{"1", "x", "2.0"}};
        assertArrayEquals(rows, sendChunk(good, rows).toArray());
        good.close();
    }
}
