// Stand-in for the host server's RPC listener: serves the naming container on a TCP port.
package com.garnolor.dqc.communication.server;

import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.communication.rpc.common.RpcConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RpcServer {
    private final ServerSocket serverSocket;
    private final List<RpcConnection> connections = new CopyOnWriteArrayList<>();

    public RpcServer(int port, INamingContainer services, CommunicationLoggerAdapter log) throws IOException {
        serverSocket = new ServerSocket(port);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = serverSocket.accept();
                    connections.add(new RpcConnection(s, services, log));
                }
            } catch (IOException e) {
                log.debug("RPC listener ended: " + e);
            }
        }, "rpc-listener-" + port);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (RpcConnection c : connections) {
            c.disconnect(0);
        }
    }
}
