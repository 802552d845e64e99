// Stand-in for the host's RPC client: opens connections to servers' RPC ports; its own naming
// container serves the calls that a server makes back over the same connection.
package com.garnolor.dqc.communication.client;

import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.communication.rpc.common.IRpcConnection;
import com.garnolor.dqc.communication.rpc.common.RpcConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientNodeImpl {
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private final INamingContainer services;
    private final CommunicationLoggerAdapter log;
    private final List<IRpcConnection> connections = new CopyOnWriteArrayList<>();

    public ClientNodeImpl(INamingContainer services, CommunicationLoggerAdapter log) {
        this.services = services;
        this.log = log;
    }

    public IRpcConnection createRpcConection(String host, int port) throws RemoteException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            IRpcConnection conn = new RpcConnection(socket, services, log);
            connections.add(conn);
            return conn;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e1) {
                // the connect failure is reported
            }
            throw new RemoteException("Cannot connect to " + host + ":" + port, e);
        }
    }

    public void stop(long timeoutMillis) throws RemoteException {
        for (IRpcConnection c : connections) {
            c.disconnect(timeoutMillis);
        }
        connections.clear();
    }
}
