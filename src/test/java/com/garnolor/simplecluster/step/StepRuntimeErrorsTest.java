/*
 * Checks how a step run on the simple cluster handles runtime failures: a registry it cannot
 * reach, a group with no nodes, a node process killed mid-run, and a fake node that drops its
 * connection partway through an answer. Each test starts what it needs through ClusterFixture,
 * runs the step through SimpleClusterStepRunTest.run, and then checks the runtime errors and rows
 * it returns. The two retry tests write a generated CSV with writeInput, which also returns the
 * rows expected back. assertEveryRowOnce then requires each of those rows exactly once. Started
 * servers are stopped in finally blocks, so they stop even when an assertion fails.
 */
package com.garnolor.simplecluster.step;

import static com.garnolor.simplecluster.ClusterFixture.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.commons.util.SerializationUtils;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.launcher.ServerLauncher;
import com.garnolor.dqc.launcher.StepRunner;
import com.garnolor.simplecluster.ClusterFixture;
import com.garnolor.simplecluster.io.SCRemoteProtocol;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every test has a JUnit timeout, so a run that hangs fails the test instead of blocking the
 * suite.
 */
public class StepRuntimeErrorsTest {
    /**
     * A relative path, so it is resolved against the working directory the tests run in.
     */
    private static final String SAMPLE = "stubs/sample/input.csv";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed file names
     * node.properties and input.csv never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * No registry is started on the port given to the step settings. The run must report exactly
     * one error, since a one-element list is compared, and return no rows.
     */
    @Test(timeout = 20000)
    public void unreachableRegistryIsReportedAndTheRunEndsWithoutRows() throws Exception {
        StepRunner.Result r = SimpleClusterStepRunTest.run(ClusterFixture.stepSettings(freePort(), SAMPLE));
        assertEquals(List.of("Cannot connect to the registry server."), r.runtimeErrors);
        assertTrue(r.rows.isEmpty());
    }

    /**
     * The only node joins group g2, and the test expects the step to find no nodes for its group.
     * So the step settings from ClusterFixture must name a group other than g2.
     */
    @Test(timeout = 20000)
    public void groupWithoutNodesIsReportedAndTheRunEndsWithoutRows() throws Exception {
        int registryPort = freePort();
        ServerLauncher registry = ClusterFixture.startRegistry(registryPort);
        ServerLauncher node = ClusterFixture.startNode(registryPort, freePort(), "g2");
        // The node is stopped before the registry it registered with.
        try {
            StepRunner.Result r = SimpleClusterStepRunTest.run(ClusterFixture.stepSettings(registryPort, SAMPLE));
            assertEquals(List.of("No execution nodes are registered for the group."), r.runtimeErrors);
            assertTrue(r.rows.isEmpty());
        } finally {
            node.stop();
            registry.stop();
        }
    }

    /**
     * This test has a longer timeout because it starts a second JVM.
     */
    @Test(timeout = 60000)
    public void chunksOfANodeKilledMidRunAreRetriedOnTheOtherNode() throws Exception {
        int registryPort = freePort();
        ServerLauncher registry = ClusterFixture.startRegistry(registryPort);
        ServerLauncher survivor = ClusterFixture.startNode(registryPort, freePort(), "g1");
        int consolePort = freePort();
        // The second node runs in a separate JVM from this properties file, so destroyForcibly can
        // end it abruptly without touching the test's own JVM. Its consolePort is fixed so the
        // test can poll its pages.
        File settings = tmp.newFile("node.properties");
        Files.writeString(settings.toPath(), "component=com.garnolor.simplecluster.execnode.component.SCExecuteNodeComponent\n"
                + "rpcPort=0\nconsolePort=" + consolePort + "\nproperty.registryServerHostname=localhost\n"
                + "property.registryServerPort=" + registryPort + "\nproperty.groups=g1\nproperty.dataPort=" + freePort() + "\n");
        // The child reuses this JVM's class path and gets the settings file as its only argument.
        // inheritIO sends its output to the test's console.
        Process victim = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                ServerLauncher.class.getName(), settings.getPath()).inheritIO().start();
        try {
            File input = tmp.newFile("input.csv");
            Set<String> expected = writeInput(input, 300, "n");
            Properties p = ClusterFixture.stepSettings(registryPort, input.getPath());
            p.setProperty("chunkSize", "2");
            // Waits until the victim's console lists g1, so it is up before the run starts and can
            // be handed chunks.
            awaitPage(consolePort, "executionNodePage", "<p>g1</p>");

            // Runs the step on another thread so this thread can kill the node meanwhile. The
            // checked exception is wrapped because a Supplier cannot throw it, and run.get()
            // rethrows it inside an ExecutionException.
            CompletableFuture<StepRunner.Result> run = CompletableFuture.supplyAsync(() -> {
                try {
                    return SimpleClusterStepRunTest.run(p);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // A table row for a localhost peer on the victim's page is taken as the sign that the
            // step is working with the victim.
            awaitPage(consolePort, "executionNodePage", "<tr><td>localhost</td>");
            // waitFor makes sure the process is dead before the isDone check.
            victim.destroyForcibly().waitFor();
            // If the run had already finished, the test would prove nothing about retrying the
            // lost chunks.
            assertTrue("the run ended before the node was killed", !run.isDone());

            assertEveryRowOnce(expected, run.get());
        } finally {
            victim.destroyForcibly();
            survivor.stop();
            registry.stop();
        }
    }

    /**
     * The second node is a raw socket registered in g1 through ClusterFixture.registerNode.
     * answerPartlyAndDie plays the node's side of the protocol on it.
     */
    @Test(timeout = 30000)
    public void rowsOfANodeThatDiesWhileAnsweringComeOnlyFromTheRetry() throws Exception {
        int registryPort = freePort();
        ServerLauncher registry = ClusterFixture.startRegistry(registryPort);
        ServerLauncher survivor = ClusterFixture.startNode(registryPort, freePort(), "g1");
        // Port 0 picks any free port, and try-with-resources closes the listening socket at the
        // end.
        try (ServerSocket dying = new ServerSocket(0)) {
            IRpcConnection registration = ClusterFixture.registerNode(registryPort, dying.getLocalPort(), "g1");
            // The fake node accepts exactly one connection on a pool thread.
            CompletableFuture<Void> answered = CompletableFuture.runAsync(() -> answerPartlyAndDie(dying));
            File input = tmp.newFile("input.csv");
            // Long names make a chunk large enough for the 16,384 + 100 byte slices that
            // answerPartlyAndDie takes from it. With chunkSize 20, a chunk carries over 20,000
            // characters of names alone.
            Set<String> expected = writeInput(input, 60, "n".repeat(1000));
            Properties p = ClusterFixture.stepSettings(registryPort, input.getPath());
            p.setProperty("chunkSize", "20");

            StepRunner.Result r = SimpleClusterStepRunTest.run(p);
            // Rethrows any assertion failure or exception of the fake node, wrapped in an
            // ExecutionException, so a protocol mismatch fails the test.
            answered.get();
            // Closes the RPC connection that registerNode returned.
            registration.disconnect(100);
            // The 16 KB the fake node sent back would show up as extra or duplicate rows here if
            // they were kept, so the count check catches them.
            assertEveryRowOnce(expected, r);
        } finally {
            survivor.stop();
            registry.stop();
        }
    }

    /** Writes count rows of the sample plan's columns, each name being name and the id; returns them as "id|name|score". */
    private static Set<String> writeInput(File input, int count, String name) throws Exception {
        // The header gives each column as name:type. For example, count 2 and name "n" write rows
        // 0,"n0",0.5 and 1,"n1",1.5 and expect "0|n0|0.5" and "1|n1|1.5".
        StringBuilder csv = new StringBuilder("id:integer,name:string,score:float\n");
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < count; i++) {
            csv.append(i).append(",\"").append(name).append(i).append("\",").append(i).append(".5\n");
            expected.add(i + "|" + name + i + "|" + i + ".5");
        }
        // Files.writeString writes UTF-8.
        Files.writeString(input.toPath(), csv);
        return expected;
    }

    private static void assertEveryRowOnce(Set<String> expected, StepRunner.Result r) {
        Set<String> rows = new HashSet<>();
        for (String[] row : r.rows) {
            // Joined with "|" to match the strings built by writeInput.
            rows.add(String.join("|", row));
        }
        assertEquals(expected.size(), r.rows.size());
        assertEquals(expected, rows);
    }

    /** A node that takes the plan and a chunk, sends back its first 16 KB and dies within the next 16 KB. */
    private static void answerPartlyAndDie(ServerSocket server) {
        // The calls below must follow the order the step's side of the protocol uses. Any mismatch
        // throws here and reaches the test through answered.get().
        try (Socket s = server.accept()) {
            SCRemoteProtocol proto = new SCRemoteProtocol(s.getInputStream(), s.getOutputStream(), new StderrLogger("dying"));
            // Handshake: receive the configuration, acknowledge it, then report that the model
            // initialized.
            assertTrue(proto.isConfigInitializationStarted());
            assertEquals(SCRemoteProtocol.CMD_SEND_CONFIG, proto.receiveCmd());
            proto.receiveData();
            proto.sendOk();
            proto.startInitializingModel();
            proto.modelInitializationSuccess();
            // The chunk compression setting comes before the input command.
            proto.receiveChunkCompression();
            assertEquals(SCRemoteProtocol.CMD_INPUT, proto.receiveCmd());
            // Reads the whole input chunk. What gets sent back below are raw input bytes, not real
            // results.
            byte[] rows = proto.createInputStreamToReceiveData().readAllBytes();
            OutputStream os = proto.createOutputStreamToSendData();
            // Sends exactly the first 16,384 bytes through the protocol's own output stream.
            os.write(rows, 0, 16384);
            os.flush();
            // Bypasses the protocol stream and writes straight to the socket: a serialized int
            // 16,384 followed by only 100 bytes. The try then closes the socket, so the reader is
            // cut off partway through that block.
            s.getOutputStream().write(SerializationUtils.serializeInt(16384));
            s.getOutputStream().write(rows, 16384, 100);
        } catch (Exception e) {
            // Wrapped so that runAsync completes exceptionally with the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls the console page every 5 ms until it contains the text. It has no timeout of its own
     * and relies on the test's timeout.
     */
    private static void awaitPage(int port, String page, String text) throws Exception {
        while (true) {
            try {
                if (ClusterFixture.page(port, page).contains(text)) {
                    return;
                }
            } catch (java.io.IOException e) {
                // not started yet
            }
            // An IOException means the console is not up yet, so the loop just tries again after
            // the pause.
            Thread.sleep(5);
        }
    }
}
