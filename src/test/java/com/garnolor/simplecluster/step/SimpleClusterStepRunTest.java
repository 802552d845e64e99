/*
 * Runs the simple cluster step end to end through StepRunner against one registry and two nodes in
 * group g1, started once for the whole class and stopped after it. Each run reads an input CSV
 * whose header gives column names and types, sends the rows in chunks to the nodes, and collects
 * the rows that come back. Rows are compared as sorted sets of "id|name|score" strings, so their
 * order does not matter. A set smaller than the row list means some row came back more than once.
 */
package com.garnolor.simplecluster.step;

import static com.garnolor.simplecluster.ClusterFixture.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnolor.dqc.launcher.ServerLauncher;
import com.garnolor.dqc.launcher.StepRunner;
import com.garnolor.simplecluster.ClusterFixture;

import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.ParsedLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleClusterStepRunTest {
    private static final String SAMPLE = "stubs/sample/input.csv";
    private static ServerLauncher registry;
    private static final List<ServerLauncher> nodes = new ArrayList<>();
    private static int registryPort;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCluster() throws Exception {
        registryPort = freePort();
        registry = ClusterFixture.startRegistry(registryPort);
        nodes.add(ClusterFixture.startNode(registryPort, freePort(), "g1"));
        nodes.add(ClusterFixture.startNode(registryPort, freePort(), "g1"));
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        for (ServerLauncher n : nodes) {
            n.stop();
        }
        registry.stop();
    }

    static StepRunner.Result run(Properties settings) throws Exception {
        // The run's printed output is discarded; only the returned Result is checked.
        return StepRunner.run(settings, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** The sample's data rows, each as "id|name|score". */
    private static Set<String> sampleRows() throws Exception {
        Set<String> rows = new TreeSet<>();
        CSVLineProvider csv = new CSVLineProvider(1 << 20, "\n", ",", "\"", "\\");
        csv.open(new FileInputStream(SAMPLE), "UTF-8", true);
        ParsedLine line;
        while ((line = csv.readLine()) != null) {
            String[] d = line.getData();
            // Scores are normalised through Double so they compare with the values the run
            // returns. For example, "2" becomes "2.0", and an empty score stays empty.
            rows.add(d[0] + "|" + d[1] + "|" + (d[2].isEmpty() ? "" : Double.valueOf(d[2]).toString()));
        }
        // Guards the sample file itself: a duplicated or missing sample row would change this
        // count.
        assertEquals(25, rows.size());
        return rows;
    }

    private static Set<String> rows(StepRunner.Result r) {
        Set<String> rows = new TreeSet<>();
        for (String[] row : r.rows) {
            rows.add(String.join("|", row));
        }
        // If the distinct count equals the row count, no row came back twice.
        assertEquals("every row once", r.rows.size(), rows.size());
        return rows;
    }

    @Test
    public void everyInputRowComesBackOnce() throws Exception {
        StepRunner.Result r = run(ClusterFixture.stepSettings(registryPort, SAMPLE));
        assertNull(r.failure);
        // Column names come from the plan, in the plan's order.
        assertArrayEquals(new String[] {"id", "name", "score"}, r.columns);
        assertEquals(sampleRows(), rows(r));
    }

    @Test
    public void everyInputRowComesBackOnceWithCompressedChunks() throws Exception {
        Properties p = ClusterFixture.stepSettings(registryPort, SAMPLE);
        p.setProperty("compressedChunks", "true");
        assertEquals(sampleRows(), rows(run(p)));
    }

    @Test
    public void inputColumnsInAnotherOrderKeepTheirValues() throws Exception {
        File input = tmp.newFile("reordered.csv");
        // The header gives each column's name and type in an order other than the plan's. The rows
        // include an empty score and an empty name.
        Files.writeString(input.toPath(), "score:float,id:integer,name:string\n1.5,1,\"a\"\n,2,\"b\"\n3.25,3,\"\"\n4.0,4,\"d\"\n");
        StepRunner.Result r = run(ClusterFixture.stepSettings(registryPort, input.getPath()));
        // Values are expected in plan order: id, name, score. For example, the line '1.5,1,"a"'
        // comes back as "1|a|1.5".
        assertEquals(new TreeSet<>(List.of("1|a|1.5", "2|b|", "3||3.25", "4|d|4.0")), rows(r));
    }
}
