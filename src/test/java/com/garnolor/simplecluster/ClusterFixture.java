/*
 * Helpers for tests that start a registry and execution nodes in-process through ServerLauncher,
 * each described by a Properties object. In it, 'component' names the class to run and the node's
 * registry address, groups and data port go under keys starting with 'property.'. freePort
 * supplies the ports. The registry's RPC port is then passed to startNode, registerNode and
 * stepSettings so that nodes and step runs can find the registry. page reads a launcher's HTTP
 * console.
 */
package com.garnolor.simplecluster;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.communication.client.ClientNodeImpl;
import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.NamingContainerImpl;
import com.garnolor.dqc.launcher.ServerLauncher;
import com.garnolor.simplecluster.execnode.component.ISCExecuteNodeService;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentExecService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Starts components the way the stand-in server launcher does, on free loopback ports. */
public class ClusterFixture {

    /**
     * Binding port 0 lets the OS pick an unused port, which is read and released at once. The port
     * is free only at that moment, so another process could take it before the caller binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static ServerLauncher startRegistry(int rpcPort) throws Exception {
        Properties p = new Properties();
        p.setProperty("component", "com.garnolor.simplecluster.registry.component.SCRegistryServerComponent");
        p.setProperty("rpcPort", Integer.toString(rpcPort));
        // page(ServerLauncher, ...) reads the console port back from the launcher, so callers
        // never need the number given here.
        p.setProperty("consolePort", "0");
        return new ServerLauncher(p);
    }

    public static ServerLauncher startNode(int registryPort, int dataPort, String groups) throws Exception {
        Properties p = new Properties();
        p.setProperty("component", "com.garnolor.simplecluster.execnode.component.SCExecuteNodeComponent");
        // Only the registry needs a known RPC port. The node is found through the data port, and
        // the node reaches the registry through the host and port below.
        p.setProperty("rpcPort", "0");
        p.setProperty("consolePort", "0");
        p.setProperty("property.registryServerHostname", "localhost");
        p.setProperty("property.registryServerPort", Integer.toString(registryPort));
        // Passed as given. Callers use a comma list such as "g1,g3", and the registry then lists
        // the node under each of those groups.
        p.setProperty("property.groups", groups);
        p.setProperty("property.dataPort", Integer.toString(dataPort));
        return new ServerLauncher(p);
    }

    /** Registers a node of the test's own at "localhost", as an execution node does, over a connection of its own. */
    public static IRpcConnection registerNode(int registryPort, int dataPort, String group) throws Exception {
        NamingContainerImpl services = new NamingContainerImpl();
        // The lambda implements ISCExecuteNodeService's single abstract method and always returns
        // true.
        services.registerService(ISCExecuteNodeService.class, (ISCExecuteNodeService) () -> true);
        IRpcConnection conn = new ClientNodeImpl(services, new CommunicationLoggerAdapter(new StderrLogger("testNode")))
                .createRpcConection("localhost", registryPort);
        // The node is registered under the literal name "localhost", so deregistering it must use
        // that same string. The connection is returned open so the caller can observe the registry
        // closing it.
        conn.lookup(ISCRegistryComponentExecService.class).registerExecNode("localhost", dataPort, new String[] {group});
        return conn;
    }

    /** Step runner settings for the sample plan against a registry on the given port. */
    public static Properties stepSettings(int registryPort, String input) {
        Properties p = new Properties();
        // Only the port part of this URL varies. The step's validation refuses a registry URL that
        // names no port.
        p.setProperty("registryUrl", "http://localhost:" + registryPort);
        p.setProperty("group", "g1");
        // With 3 rows per chunk, the 25-row sample makes 9 chunks, the last holding 1 row, so a
        // run sends many chunks instead of one.
        p.setProperty("chunkSize", "3");
        p.setProperty("workDir", "stubs/sample/plans");
        p.setProperty("configFileName", "plan.xml");
        p.setProperty("input", input);
        return p;
    }

    public static String page(ServerLauncher server, String pageId) throws Exception {
        return page(server.getConsolePort(), pageId);
    }

    /**
     * Fetches the page over plain HTTP and decodes it as UTF-8. An empty pageId requests the
     * console's root page.
     */
    public static String page(int consolePort, String pageId) throws Exception {
        try (InputStream is = new URL("http://localhost:" + consolePort + "/" + pageId).openStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
