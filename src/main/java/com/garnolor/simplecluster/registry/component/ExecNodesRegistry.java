/*
 * Holds the registered execution nodes as a set with at most one node per hostname and data port.
 * Every public method is synchronized on the registry, so registering, removing, liveness sweeps
 * and group queries do not interleave. Removed nodes are always stopped so their connections
 * close.
 */
package com.garnolor.simplecluster.registry.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ExecNodesRegistry {
    private final ILogger logger;
    /**
     * Lookups use key-only ExecNode instances, which match stored nodes through the host-and-port
     * equality.
     */
    private Set<ExecNode>nodes = new HashSet<ExecNode>();

    public ExecNodesRegistry(ILogger logger) {
        this.logger = logger;
    }

    public synchronized void registerNode(String hostname, int dataPort, String []groups) {
        try {
            // Re-registering the same host and port replaces the old node. The old one is stopped
            // first so its connection does not linger.
            if (nodes.contains(new ExecNode(hostname, dataPort))) {
                stopAndRemoveNode(hostname, dataPort);
            }
            nodes.add(new ExecNode(hostname, dataPort, groups, logger));
        } catch (RemoteException e) {
            logger.warn("Execution node registration - :'" + hostname +"'," + dataPort+" failed.");
            return;
        }
        logger.info("Execution node registered - :'" + hostname +"'," + dataPort);
    }

    /**
     * Matches are collected first and removed afterwards. This avoids changing the set while
     * iterating over it, which would throw ConcurrentModificationException.
     */
    private void stopAndRemoveNode(String hostname, int dataPort) {
        ExecNode searchedNode = new ExecNode(hostname, dataPort);
        Collection<ExecNode> nodesToBeRemoved = new ArrayList<ExecNode>();
        for (ExecNode n : nodes) {
            if (searchedNode.equals(n)) {
                nodesToBeRemoved.add(n);
            }
        }
        for (ExecNode n : nodesToBeRemoved) {
            nodes.remove(n);
            n.stop();
        }
    }

    public synchronized ExecNode []getNodes() {
        // Returns a snapshot array, so callers can iterate without holding the registry lock.
        return nodes.toArray(new ExecNode[nodes.size()]);
    }

    /**
     * Logs and stops the given node even when the set did not contain it.
     */
    public synchronized void deregisterNode(ExecNode execNode) {
        nodes.remove(execNode);
        logger.info("Execution node deregistered - :'" + execNode.getHostname() +"'," + execNode.getDataPort());
        execNode.stop();
    }

    /**
     * Removal matches by host and port only, and stops the stored node, not a key-only instance.
     */
    public synchronized void deregisterNode(String hostname, int dataPort) {
        stopAndRemoveNode(hostname, dataPort);
        logger.info("Execution node deregistered - :'" + hostname +"'," + dataPort);
    }

    /**
     * Returns a snapshot of the nodes whose group list contains the exact group name; an empty
     * array if none do.
     */
    public synchronized ExecNode[] getNodes(String group) {
        Collection<ExecNode> groupNodes = new ArrayList<ExecNode>();
        for (ExecNode n : nodes) {
            if (n.supportsGroup(group)) {
                groupNodes.add(n);
            }
        }
        return groupNodes.toArray(new ExecNode[groupNodes.size()]);
    }

    public synchronized boolean isRegistered(String hostname, int dataPort) {
        return nodes.contains(new ExecNode(hostname, dataPort));
    }

}
