/*
 * Keeps a pool of connections to the execution nodes the registry lists for one group, hands idle
 * ones to workers and takes them back. The constructor connects to the registry over RPC, looks up
 * the step service and opens a connection for each listed node; updateConnections later reconciles
 * the pool with the registry's current list. A connection whose configuration or I/O fails is
 * dropped, and its node is kept out of the pool for about a minute, so a reconcile does not
 * reconnect it at once. The public pool methods synchronize on this object, so the list and the
 * cooldown set change under one lock.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.communication.client.ClientNodeImpl;
import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.NamingContainerImpl;
import com.garnolor.dqc.model.environment.error.StepRuntimeErrorSupport;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentStepService;
import com.garnolor.simplecluster.registry.service.to.SCExecNodeTO;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExecNodesConnections {

    /**
     * Each open connection with its used and initialized flags; list order decides which idle
     * connection is handed out first.
     */
    private final List<ExecNodeConnectionState> stateConnections = new ArrayList<>();
    /**
     * Entries are keyed by hostname plus data port and are purged in updateConnections once older
     * than the timeout.
     */
    private final Set<TemporaryNonUsableExecNode> temporaryNonUsableExecNodes = new HashSet<>(); // Failed execute nodes are "cooled" for a period of time.

    private final ILogger logger;
    private final String configFileName;
    private final IFileSystem fs;
    /**
     * RPC link to the registry; stays null when connecting failed, and then close() skips closing
     * node connections.
     */
    private IRpcConnection conn;
    private final ISCRegistryComponentStepService service;
    private String group;
    private boolean compressed;

    public ExecNodesConnections(String registerHostname, int registerPort, ILogger logger, String group, String configFileName, IFileSystem fs, boolean compressed, StepRuntimeErrorSupport errorReporting) throws UnknownHostException, IOException {
        super();
        this.group = group;
        this.logger = logger;
        this.fs = fs;
        this.configFileName = configFileName;
        this.compressed = compressed;
        ClientNodeImpl client = new ClientNodeImpl(new NamingContainerImpl(), new CommunicationLoggerAdapter(new FatalToWarnLoggerDelegate(logger)));
        try {
            conn = client.createRpcConection(registerHostname, registerPort);
            // A null connection and a thrown exception report the same error; either way the
            // object is left with no service and an empty pool, so size() returns 0.
            if(conn == null) {
                errorReporting.reportError(RuntimeErrorSeverity.ERROR, "", "runtime.error.cluster_step.cant_connect_to_register_node", new Object[0]);
            }
        } catch (Exception e) {
            errorReporting.reportError(RuntimeErrorSeverity.ERROR, "", "runtime.error.cluster_step.cant_connect_to_register_node", new Object[0]); // TODO change to warning?
            service = null;
            return;
        }
        if(conn == null) {
            service = null;
            return;
        }
        // A null lookup means the remote server does not expose the step-side registry interface.
        service = conn.lookup(ISCRegistryComponentStepService.class);
        if(service == null) {
            errorReporting.reportError(RuntimeErrorSeverity.ERROR, "", "runtime.error.cluster_step.server_is_not_register_node", new Object[0]);
            return;
        }
        SCExecNodeTO [] availableNodes = service.getAvailableNodes(group);
        // An empty list is reported but does not stop construction: the pool stays empty and
        // size() returns 0.
        if(availableNodes.length == 0) {
            errorReporting.reportError(RuntimeErrorSeverity.ERROR, "", "runtime.error.cluster_step.no_execution_nodes_registered", new Object[0]);
        }
        // Nodes that cannot be reached are logged and skipped by addConn, so the pool can be
        // smaller than the registry's list.
        for (int i = 0; i < availableNodes.length; i++) {
            SCExecNodeTO n = availableNodes[i];
            addConn(n);
        }
    }

    /**
     * Returns true iff the new connection was created
     */
    private boolean addConn(SCExecNodeTO n) {
        // The socket opens inside the state constructor, so only reachable nodes are added; this
        // failure path does not put the node into cooldown.
        try {
            ExecNodeConnectionState connState = new ExecNodeConnectionState(n.getHostname(), n.getDataPort(), logger, compressed);
            stateConnections.add(connState);
            return true;
        } catch (IOException e) {
            logger.warn("Problem when adding registered execution node '" + n.toString() + "'.");
            return false;
        }
    }

    /**
     * Return the failed connection
     */
    public synchronized void returnFailedConnection(ExecNodeConnection conn) {
        // A failed connection is removed and closed instead of being made idle, and its node goes
        // into cooldown through safeCloseConn.
        logger.debug("idleConnection '" + conn + "'");
        logger.warn("Execute node connection: '" + conn + "' failed.");
        try {
            removeFailed(conn);
        } catch (IOException e) {
            logger.warn("Error when closing connection to erroneous execution node.", e);
        }
    }

    /**
     * Return the finished connection (it is still usable - however will be sent to the idle pool)
     */
    public synchronized void returnConnection(ExecNodeConnection conn) {
        logger.debug("idleConnection '" + conn + "'");
        // The connection must be in the pool and in use: an unknown one throws
        // IllegalStateException, and returning one that is already idle fails the assertion.
        ExecNodeConnectionState cs = getConnection(conn);
        AssertUtil.assertFalse(cs.isIdle(), "Connection is already idle.");
        cs.setIdle();
    }

    /*
     * Get the number of registered execution nodes.
     * @return the number of registered execution nodes. If returns 0, the step cannot run at all.
     */
    public synchronized int size() {
        // Shrinks as failed or deregistered nodes are removed and grows only through
        // updateConnections.
        return stateConnections.size();
    }

    /**
     * Returns the number of idle connections.
     */
    public synchronized int idleConnectionsCount() {
        int c = 0;
        for (ExecNodeConnectionState cs : stateConnections) {
            if(cs.isIdle()) {
                c++;
            }
        }
        return c;
    }

    /**
     * Returns the idle connection and marks it as used. The configuration is sent to the execution node first
     * if it was not sent yet.
     *
     * Returns <code>null</code> when the configuration could not be sent.
     */
    public synchronized ExecNodeConnection getIdleConnection() {
        // Throws IllegalStateException when no connection is idle, so callers must check
        // idleConnectionsCount first.
        ExecNodeConnectionState cs = findIdleConnection();
        logger.debug("getIdleConnection '" + cs.conn + "'");
        // The configuration is sent lazily, once per connection, on its first hand-out; later
        // hand-outs reuse the initialized node.
        if(!cs.isInitialized()) {
            try {
                // On refusal the connection is closed, removed from the pool and put into
                // cooldown, and the caller gets null with the pool one entry smaller.
                if(!cs.sendConfiguration(fs, configFileName)) { // true iff no error
                    safeCloseConn(cs);
                    return null;
                }
                cs.setInitialized();
            } catch (IOException e) {
                try {
                    safeCloseConn(cs);
                } catch (IOException e1) {
                    // suppress this error, the original error is more important
                }
                return null;
            }
        }

        cs.setUsed();
        return cs.conn;
    }

    private void removeFailed(ExecNodeConnection conn) throws IOException {
        // Finds the pool entry by hostname and port, then closes it through the shared path that
        // also records the cooldown.
        ExecNodeConnectionState cs = getConnection(conn);
        stateConnections.remove(cs);
        safeCloseConn(cs);
    }

    private void registerFailedExecNode(ExecNodeConnectionState conn) {
        // HashSet.add keeps an existing equal element, so a repeated failure must remove the old
        // entry to store a fresh time; e.g. a node failing at 0 s and again at 50 s stays cooled
        // until at least 111 s.
        TemporaryNonUsableExecNode t = new TemporaryNonUsableExecNode(conn.getHostname(), conn.getDataPort());
        if(temporaryNonUsableExecNodes.contains(t)) {
            temporaryNonUsableExecNodes.remove(t); // for resetting the registration time
            temporaryNonUsableExecNodes.add(t);
        }
        // For a node not yet cooled this is the only insertion; after the branch above it finds an
        // equal element and adds nothing.
        temporaryNonUsableExecNodes.add(t);
    }

    private ExecNodeConnectionState findIdleConnection() {
        // Returns the first idle entry in list order.
        for (ExecNodeConnectionState cs : stateConnections) {
            if(cs.isIdle()) {
                return cs;
            }
        }
        throw new IllegalStateException("Internal error.");
    }

    private ExecNodeConnectionState getConnection(ExecNodeConnection conn) {
        for (ExecNodeConnectionState cs : stateConnections) {
            // Matches through ExecNodeConnection.equals, i.e. by hostname and port rather than by
            // reference.
            if(cs.conn.equals(conn)) {
                return cs;
            }
        }
        throw new IllegalStateException("Internal error.");
    }

    private void safeCloseConn(ExecNodeConnectionState conn) throws IOException {
        // The node leaves the pool and enters cooldown before closing, so even if close throws it
        // is already out of the pool and cooled.
        stateConnections.remove(conn);
        registerFailedExecNode(conn);
        conn.close();
    }

    public synchronized void close() throws IOException {
        // Keeps closing the remaining nodes after a failure and rethrows only the last IOException
        // seen.
        IOException caughtE = null;
        if(conn != null) {
            // Disconnects the registry link, passing 1000 ms, before closing the node connections.
            conn.disconnect(1000L);
            for (ExecNodeConnectionState cs : stateConnections) {
                try {
                    cs.close();
                } catch (IOException e) {
                    caughtE = e;
                }
            }
        }
        if(caughtE != null) {
            throw caughtE;
        }
    }

    private static class TemporaryNonUsableExecNode {

        /**
         * Compared in whole seconds after integer division, so an entry expires once at least 61 s
         * have elapsed.
         */
        private static final long NON_USABLE_EXEC_NODE_TIMEOUT_IN_SECS = 60;

        private final String hostname;
        private final int dataPort;
        /**
         * Set at construction, which is why registerFailedExecNode stores a new instance to
         * restart the timer.
         */
        private final long registerTimeInMillis = System.currentTimeMillis();

        public TemporaryNonUsableExecNode(String hostname, int dataPort) {
            super();
            this.dataPort = dataPort;
            this.hostname = hostname;
        }

        @Override
        public int hashCode() {
            // Hashes hostname only; equal entries share host and port, so this stays consistent
            // with equals.
            return hostname.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof TemporaryNonUsableExecNode)) {
                return false;
            }
            TemporaryNonUsableExecNode thatT = (TemporaryNonUsableExecNode)obj;
            return thatT.hostname.equals(this.hostname) && thatT.dataPort == this.dataPort;
        }

        public boolean timeOut(long nowInMillis) {
            // E.g. registered at 10000 ms: checked at 70999 ms gives 60 s and is not expired; at
            // 71000 ms it gives 61 s and is expired.
            return ((nowInMillis - registerTimeInMillis) / 1000) > NON_USABLE_EXEC_NODE_TIMEOUT_IN_SECS;
        }

    }

    /**
     * Pool entry: the connection plus whether a worker holds it and whether its configuration was
     * sent.
     */
    private static class ExecNodeConnectionState {

        private boolean used = false;
        private boolean initialized = false;
        private final ExecNodeConnection conn;
        private final String hostname;
        private final int dataPort;

        public String getHostname() {
            return this.hostname;
        }

        public ExecNodeConnectionState(String hostname, int dataPort, ILogger logger, boolean compressed) throws UnknownHostException, IOException {
            super();
            this.hostname = hostname;
            this.dataPort = dataPort;
            // Opens the socket at once and passes the data port as both port arguments; I/O errors
            // propagate to addConn.
            conn = new ExecNodeConnection(hostname, dataPort, dataPort, logger, compressed);
        }

        public boolean sendConfiguration(IFileSystem fs, String configFileName) throws IOException {
            return conn.sendConfiguration(fs, configFileName);
        }

        public void close() throws IOException {
            try {
                // A connection that was never initialized first tells the node that no
                // configuration is coming; conn.close runs even if that notice fails.
                if(!initialized) {
                    conn.configNotSent();
                }
            } finally {
                conn.close();
            }
        }

        public void setUsed() {
            used = true;
        }

        public boolean isIdle() {
            return !used;
        }

        public void setIdle() {
            used = false;
        }

        public void setInitialized() {
            initialized = true;
        }

        public boolean isInitialized() {
            return initialized;
        }

        @Override
        public String toString() {
            return conn.toString();
        }

        public int getDataPort() {
            return this.dataPort;
        }

    }

    /** Returns true iff some new execution node nodes have been added */
    private boolean addNewlyRegistered(SCExecNodeTO[] availableNodes) {
        boolean added = false;
        for (int i = 0; i < availableNodes.length; i++) {
            SCExecNodeTO to = availableNodes[i];
            TemporaryNonUsableExecNode tForCompare = new TemporaryNonUsableExecNode(to.getHostname(), to.getDataPort());
            // The cooldown lookup builds a throwaway entry, which works because equality ignores
            // the registration time.
            if(!connsContains(to) && !temporaryNonUsableExecNodes.contains(tForCompare)) { // newly registered
                try {
                    if(addConn(to)) {
                      logger.info("Execution connection: '" + to.getHostname() + ':' + to.getDataPort() + "' added");
                      added = true;
                    }
                } catch (Exception e) {
                    logger.warn("Problem when adding execution connection: '" + to.getHostname() + ':' + to.getDataPort() + "'", e);
                }
            }
        }
        return added;
    }

    private boolean connsContains(SCExecNodeTO to) {
        for (ExecNodeConnectionState cs : stateConnections) {
            if(equals(to, cs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only idle connections are removed: one a worker is using stays even if its node left the
     * list, and a later update removes it once it has been returned. Removed nodes also enter
     * cooldown.
     */
    private boolean removeDeregistered(SCExecNodeTO[] availableNodes) {
        boolean removed = false;
        Collection<ExecNodeConnectionState> toBeRemoved = new ArrayList<ExecNodesConnections.ExecNodeConnectionState>();
        for (ExecNodeConnectionState cs : stateConnections) {
            if(!contains(availableNodes, cs) && cs.isIdle()) {
                toBeRemoved.add(cs);
            }
        }
        // Closing is done in a second pass because safeCloseConn edits stateConnections, which
        // must not change while it is being iterated.
        for (ExecNodeConnectionState cs : toBeRemoved) {
            try {
                safeCloseConn(cs);
            } catch (IOException e) {
                logger.warn("Error when closing connection.", e);
            }
            removed = true;
        }
        return removed;
    }

    private boolean contains(SCExecNodeTO[] availableNodes, ExecNodeConnectionState cs) {
        for (int i = 0; i < availableNodes.length; i++) {
            if(equals(availableNodes[i], cs)) {
                return true;
            }
        }
        return false;
    }

    private boolean equals(SCExecNodeTO to, ExecNodeConnectionState c) {
        return ObjectUtils.objectsEqual(to.getHostname(), c.getHostname()) && to.getDataPort() == c.getDataPort();
    }

    /**
     *
     * Contact the register node for a list of execution nodes
     * @return <code>true</code> iff some execution nodes has been successfully changed - added/removed.
     */
    public boolean updateConnections() {
        boolean updated = false;
        // The remote call runs outside the lock so pool operations are not blocked while the
        // registry answers; only the reconcile is synchronized.
        SCExecNodeTO [] availableNodes = service.getAvailableNodes(this.group);
        synchronized (this) {
            // Expired cooldowns are cleared first, so a node that has cooled long enough can be
            // re-added in this same update.
            updateTemporaryNonUsableExecNodes();
            if(removeDeregistered(availableNodes)) {
                updated = true;
            }
            if(addNewlyRegistered(availableNodes)) {
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Expired entries are collected first and removed afterwards, so the set is not changed while
     * it is being iterated.
     */
    private void updateTemporaryNonUsableExecNodes() {
        long now = System.currentTimeMillis();
        Collection<TemporaryNonUsableExecNode> toBeRemoved = new ArrayList<ExecNodesConnections.TemporaryNonUsableExecNode>();
        for (TemporaryNonUsableExecNode t : temporaryNonUsableExecNodes) {
            if(t.timeOut(now)) {
                toBeRemoved.add(t);
            }
        }
        temporaryNonUsableExecNodes.removeAll(toBeRemoved);
    }
}
