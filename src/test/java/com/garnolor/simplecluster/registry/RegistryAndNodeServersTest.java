/*
 * Before each test, starts a real registry and one execution node in groups g1 and g3, plus an RPC
 * client connected to the registry, and stops all three afterwards. The tests read the registry's
 * node list per group through ISCRegistryComponentStepService and inspect both HTTP console pages.
 * They change the registration by stopping, restarting or deregistering nodes through
 * ISCRegistryComponentExecService. The started node appears under the machine's host name, while
 * registerNode uses "localhost", so each lookup must use the name that node registered with.
 */
package com.garnolor.simplecluster.registry;

import static com.garnolor.simplecluster.ClusterFixture.freePort;
import static com.garnolor.simplecluster.ClusterFixture.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.communication.client.ClientNodeImpl;
import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.NamingContainerImpl;
import com.garnolor.dqc.launcher.ServerLauncher;
import com.garnolor.simplecluster.ClusterFixture;
import com.garnolor.simplecluster.registry.component.SCRegistryServerComponentInstance;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentExecService;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentStepService;
import com.garnolor.simplecluster.registry.service.to.SCExecNodeTO;

import java.net.InetAddress;
import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RegistryAndNodeServersTest {
    private ServerLauncher registry;
    private ServerLauncher node;
    private int registryPort;
    private int dataPort;
    private ClientNodeImpl client;
    private IRpcConnection conn;

    @Before
    public void start() throws Exception {
        registryPort = freePort();
        // Chosen here because the registry reports the node's data port back and the tests compare
        // against it.
        dataPort = freePort();
        registry = ClusterFixture.startRegistry(registryPort);
        node = ClusterFixture.startNode(registryPort, dataPort, "g1,g3");
        client = new ClientNodeImpl(new NamingContainerImpl(), new CommunicationLoggerAdapter(new StderrLogger("test")));
        conn = client.createRpcConection("localhost", registryPort);
    }

    @After
    public void stop() throws Exception {
        // The client stops first, then the node, then the registry. node is null when a test has
        // already stopped it.
        client.stop(100);
        if (node != null) {
            node.stop();
        }
        registry.stop();
    }

    private SCExecNodeTO[] nodes(String group) throws Exception {
        return conn.lookup(ISCRegistryComponentStepService.class).getAvailableNodes(group);
    }

    @Test
    public void registeredNodeIsListedForItsGroupsOnly() throws Exception {
        SCExecNodeTO[] g1 = nodes("g1");
        assertEquals(1, g1.length);
        // The node is listed under the local host name from InetAddress, not under the "localhost"
        // it was given for reaching the registry.
        assertEquals(InetAddress.getLocalHost().getHostName(), g1[0].getHostname());
        assertEquals(dataPort, g1[0].getDataPort());
        assertEquals(1, nodes("g3").length);
        // g2 is not among the node's groups, so its list is empty instead of an error.
        assertEquals(0, nodes("g2").length);
    }

    @Test
    public void consolePagesShowTheNodeAndTheRegistry() throws Exception {
        String registryPage = page(registry, "registeredNodesPage");
        // The registry page shows each node as one table row of host, data port and groups, with
        // the groups in the comma list the node was given.
        assertTrue(registryPage, registryPage.contains("<td>" + InetAddress.getLocalHost().getHostName() + "</td><td>" + dataPort + "</td><td>g1,g3</td>"));
        String nodePage = page(node, "executionNodePage");
        // The node page shows the registry host, the registry port and the node's groups as
        // consecutive paragraphs.
        assertTrue(nodePage, nodePage.contains("<p>localhost</p>\n<p>" + registryPort + "</p>\n<p>g1,g3</p>"));
        // An empty page id requests the console's root page.
        assertTrue(page(registry, "").contains("Registered execution nodes"));
    }

    @Test
    public void stoppedNodeIsDroppedByTheCheckThread() throws Exception {
        ((SCRegistryServerComponentInstance) registry.getInstance()).setCheckNodesEachTimeInSecs(1);
        node.stop();
        // Cleared so that stop() does not stop this node a second time.
        node = null;
        long end = System.currentTimeMillis() + 15000;
        while (nodes("g1").length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(0, nodes("g1").length);
    }

    @Test
    public void stoppedNodeStartsAgainOnItsDataPort() throws Exception {
        // Stops and restarts the component inside the same launcher. The assertion runs as soon as
        // start returns, so the node must be registered again on its data port by then.
        node.getInstance().stop();
        node.getInstance().start();
        assertEquals(1, nodes("g1").length);
    }

    @Test
    public void deregisteredNodeIsRemoved() throws Exception {
        ISCRegistryComponentExecService exec = conn.lookup(ISCRegistryComponentExecService.class);
        String host = InetAddress.getLocalHost().getHostName();
        // Matching uses both host and data port, so the node's own host name must be used here,
        // not "localhost".
        assertTrue(exec.amIRegistered(host, dataPort));
        exec.deregisterExecNode(host, dataPort);
        assertFalse(exec.amIRegistered(host, dataPort));
        assertEquals(0, nodes("g1").length);
    }

    @Test
    public void deregisteringANodeByHostAndPortClosesItsConnection() throws Exception {
        int port = freePort();
        IRpcConnection nodeConn = ClusterFixture.registerNode(registryPort, port, "g1");
        // Deregisters by the "localhost" name the test node used. The registry then closes that
        // node's RPC connection, and the next lookup on it fails with a RemoteException.
        conn.lookup(ISCRegistryComponentExecService.class).deregisterExecNode("localhost", port);
        try {
            nodeConn.lookup(ISCRegistryComponentExecService.class);
            fail("the registry kept the node's connection open");
        } catch (RemoteException expected) {
        }
    }
}
