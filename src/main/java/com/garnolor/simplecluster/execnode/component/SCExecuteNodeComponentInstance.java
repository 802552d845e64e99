/*
 * Runs one execute node: it checks the registry settings, exposes a liveness service over RPC,
 * registers this host and data port with the registry node, opens the data-port dispatcher and a
 * web console page, and then re-registers every ten seconds on a background thread. The startup
 * call and that thread both go through registerInRegistryNode, which shares the conn and
 * registryService fields. stop halts the registration thread first, then closes the connection,
 * the client node and the dispatcher.
 */
package com.garnolor.simplecluster.execnode.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.communication.client.ClientNodeImpl;
import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.NamingContainerImpl;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.simplecluster.execnode.webconsole.ExecutionNodePage;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentExecService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

/**
 * Execute node component instance.
 *  
 */
public class SCExecuteNodeComponentInstance extends BaseServerComponentInstance {
    private String registryServerHostname;
    private int registryServerPort = -1;
    private String[] groups;

    private int dataPort;
    private IDatabaseSupport databaseSupport;
    private IContributedSupportRegistry contributedSupport;
    private IFileSystem fs;
    private IWebConsole webConsole;
    private String thisServerHostname;

    private ClientNodeImpl clientNode;

    private RegisterInRegistryNode registerRunnable;

    private SCExecuteNodeRequestDispatcher dispatcher;

    private IRpcConnection conn;

    private ISCRegistryComponentExecService registryService;

    private Thread registerThread;

    /**
     * @param configBean bean with instance configuration.     
     * @param serverConfig server configuration.
     * @param logger  general logger.
     * @throws ConfigException on configuration error.
     */
    public SCExecuteNodeComponentInstance(IServerConfig serverConfig, ILogger logger, SCExecuteNodeComponent configBean) throws ConfigException {
        // Configuration is copied once here, so later changes to the bean do not reach a running
        // instance.
        super(configBean, logger);
        this.registryServerHostname = configBean.getRegistryServerHostname();
        this.registryServerPort = configBean.getRegistryServerPort();
        this.groups = configBean.getGroups();
        this.dataPort = configBean.getDataPort();

        try {
            // Resolved once; this name and dataPort together identify the node to the registry,
            // and a lookup failure means the instance is never built.
            thisServerHostname = getHostName();
        } catch (UnknownHostException e) {
            throw new ConfigException("Could not get hostname.", e);
        }

        webConsole = serverConfig.getServiceRegistry().findService(IWebConsole.class);
        fs = serverConfig.getFileSystem();
        databaseSupport = serverConfig.getServiceRegistry().findService(IDatabaseSupport.class);
        contributedSupport = serverConfig.getServiceRegistry().findService(IContributedSupportRegistry.class);
    }

    private static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    @Override
    public void start() throws Exception {
        // -1 is the field default, so this assertion catches a port that was never configured;
        // groups must be non-empty and contain no null names.
        AssertUtil.assertNotNull(registryServerHostname, "Registry server must not be null.");
        AssertUtil.assertFalse(registryServerPort == -1, "Registry server port must be set.");
        AssertUtil.assertNotNull(groups, "Groups must be set.");
        AssertUtil.assertTrue(groups.length > 0, "Groups must be set.");
        AssertUtil.assertNoNullInArray(groups, "Groups must not contain empty names.");

        INamingContainer nc = new NamingContainerImpl();
        clientNode = new ClientNodeImpl(nc, new CommunicationLoggerAdapter(getLogger()));
        // The registry can call isAlive to check that this node is still reachable; any reply at
        // all means yes.
        nc.registerService(ISCExecuteNodeService.class, new ISCExecuteNodeService() {
            @Override
            public boolean isAlive() {
                return true;
            }
        });
        // The first registration runs on the calling thread, so an unreachable registry makes
        // start throw before the dispatcher or the console page exist.
        registerInRegistryNode();

        // The dispatcher constructor binds the server socket on dataPort, so a port already in use
        // fails start here.
        dispatcher = new SCExecuteNodeRequestDispatcher(dataPort, getLogger(), fs, databaseSupport, contributedSupport);
        webConsole.registerPageHandler("executionNodePage", new ExecutionNodePage(registryServerHostname, registryServerPort, groups, dispatcher));
        webConsole.registerMenuItem("webconsole.sc.executionnodecategory", "webconsole.sc.executionnode", "executionNodePage");

        registerRunnable = new RegisterInRegistryNode();
        registerThread = new Thread(registerRunnable);
        registerThread.start();

        // Started last, so data connections are accepted only once registration and the console
        // page are in place.
        dispatcher.start();
    }

    /**
     * If the registry already reports this host and port as registered, nothing is done.
     * Otherwise, including when that check throws, it reconnects, looks up the registry service
     * again and registers. A blocking call then confirms the round trip; on failure the service is
     * cleared so the next round reconnects instead of just asking again.
     */
    private void registerInRegistryNode() throws Exception {
        try {
            if (registryService != null && registryService.amIRegistered(thisServerHostname, dataPort)) {
                return;
            }
        } catch (Exception e) {
            // ignore on exception...
        }

        connect();
        registryService = conn.lookup(ISCRegistryComponentExecService.class);
        AssertUtil.assertNotNull(registryService, "Could not get registry node service.");
        // fire & forget.
        registryService.registerExecNode(thisServerHostname, dataPort, groups);

        // fire & wait
        try {
            // The result is ignored; only the completed round trip matters, since registerExecNode
            // does not wait for a reply.
            registryService.amIRegistered(null, 0);
        } catch (Exception e) {
            registryService = null; // needs to be re-connected.
            throw e;
        }
    }

    private void connect() throws RemoteException {
        // Any previous connection is dropped, waiting at most 100 ms, before a fresh one replaces
        // it, so each re-registration runs on a new connection.
        if (conn != null) {
            try {
                conn.disconnect(100L);
            } catch (RemoteException e) {
                // ignore any errors.
            }
        }
 
        conn = clientNode.createRpcConection(registryServerHostname, registryServerPort);
    }

    @Override
    public void stop() throws Exception {
        registerRunnable.stop();
        registerThread.interrupt();
        // The registration thread may be mid-call; once it ends it can no longer replace the
        // connection of a later start.
        registerThread.join();
        
        // The nested finally blocks make sure the client node and the dispatcher are stopped even
        // if an earlier shutdown step throws.
        try {
            if (conn != null) {
                conn.disconnect(1000L);
            }
        } finally {
            try {
                if (clientNode != null) {
                    clientNode.stop(1000L);
                }
            } finally {
                dispatcher.stop();
            }
        }
    }

    /**
     * Class that register in the registry node.
     */
    private class RegisterInRegistryNode implements Runnable {

        /**
         * Sleep below is 10 * 1000 = 10000 ms between attempts.
         */
        private static final int REGISTER_INTERVAL_IN_SECS = 10;
        private volatile boolean stopped = false;
        /**
         * Only the first failure in a run of failures is logged; a success resets the flag so that
         * the next outage is logged again.
         */
        private volatile boolean registryNodeNotFunctionalLogged = false;

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // Each pass either confirms the existing registration or registers again, so a
                    // restarted registry learns about this node within one interval.
                    registerInRegistryNode();
                    registryNodeNotFunctionalLogged = false;
                } catch (Exception e) {
                    if (!registryNodeNotFunctionalLogged) {
                        getLogger().warn("Problem when trying to registry or contact registry node.", e);
                        registryNodeNotFunctionalLogged = true;
                    }
                }
                try {
                    Thread.sleep(REGISTER_INTERVAL_IN_SECS * 1000);
                } catch (InterruptedException e) {
                    stopped = true; // stop registration should be called before thread interrupt.
                }
            }
        }

        /**
         * Clearing the flag alone ends the loop only after the current sleep; stop() also
         * interrupts the thread to end it at once.
         */
        public void stop() {
            stopped = true;
        }

    }

}
