/*
 * Describes one execution node, identified by hostname and data port. Lookup keys are built with
 * the two-argument constructor and have no connection. Registered nodes also keep the RPC
 * connection current at construction time and a node service looked up through it, which is used
 * for liveness checks and for disconnecting.
 */
package com.garnolor.simplecluster.registry.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.InvocationContext;
import com.garnolor.simplecluster.execnode.component.ISCExecuteNodeService;

import java.rmi.RemoteException;

public class ExecNode {
	private final String hostname;
	private int dataPort;
	private final String []groups;

	private final ISCExecuteNodeService execNodeService;
	private final IRpcConnection conn;

	/**
	 * Key-only instance used for equality lookups. Its service is null, so isAlive on it returns
	 * false, and stop does nothing.
	 */
	public ExecNode(String hostname, int dataPort) {
		this.hostname = hostname;
		this.execNodeService = null;
		this.groups = new String[]{};		
		this.conn = null;
		this.dataPort = dataPort;
	}
	
	public ExecNode(String hostname, int dataPort, String []groups, ILogger logger) throws RemoteException {
		synchronized (this) {
			this.hostname = hostname;
			this.dataPort = dataPort;
			this.groups = groups;
			
			// A RemoteException from the lookup propagates, so the node is never created.
			this.conn = InvocationContext.getCurrentConnection();

			execNodeService = conn.lookup(ISCExecuteNodeService.class);
		}
	}
	
	/**
	 * Any failure of the remote call, including an unreachable node, counts as not alive.
	 */
	public boolean isAlive() {
		try {
			synchronized (this) {
				return execNodeService.isAlive();
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public String getHostname() {
		return hostname;
	}

	/**
	 * Hashes by hostname only, which equals can afford because it compares the hostname too; nodes
	 * on one host with different ports share a hash.
	 */
	public int hashCode() {
		return hostname == null ? 0 : hostname.hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof ExecNode)) {
			return false;
		}
		ExecNode thatNode = (ExecNode) o;
		return ObjectUtils.objectsEqual(hostname, thatNode.hostname) && (thatNode.dataPort == dataPort); 
	}

	public void stop() {
		if (conn != null) {
			try {
				// Connection errors on disconnect are ignored.
				conn.disconnect(1000);
			} catch (RemoteException e) {
			}
		}
	}

	public String []getGroups() {
		return this.groups;
	}
	
	/**
	 * Exact, case-sensitive match. A key-only node has no groups and supports none.
	 */
	public boolean supportsGroup(String group) {
		for (int i=0; i<groups.length; i++) {
			if (groups[i].equals(group)) {
				return true;
			}
		}
		return false;
	}

	public int getDataPort() {
		return dataPort;
	}

}
