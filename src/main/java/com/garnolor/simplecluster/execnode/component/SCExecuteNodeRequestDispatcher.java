package com.garnolor.simplecluster.execnode.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Receives requests for data processing. 
 *  
 */
public class SCExecuteNodeRequestDispatcher {

    /**
     * Socket listening for connection.
     */
    private final ServerSocket serverSocket;

    private final ILogger logger;

    /**
     * Port where we listen for connection.
     */
    private final int port;

    private final IFileSystem fs;

    /** Active handlers */
    private final Collection<SCExecuteNodeRequestHandler> activeHandlers = new ArrayList<SCExecuteNodeRequestHandler>();

    private final IDatabaseSupport dbSupport;
    private volatile boolean stopped = false;
    private Thread dispatcherThread;

    private final IContributedSupportRegistry contributedSupport;

    /**
     * Constructor.
     * @param port port where to listen on the serverSocket.
     * @param logger logger.
     * @param dbSupport database support.
     * @throws IOException on error.
     */
    public SCExecuteNodeRequestDispatcher(int port, ILogger logger, IFileSystem fs, IDatabaseSupport dbSupport, IContributedSupportRegistry contributedSupport) throws IOException {
        this.port = port;
        this.logger = logger;
        this.fs = fs;
        this.dbSupport = dbSupport;
        this.contributedSupport = contributedSupport;

        this.serverSocket = new ServerSocket(port, 50);

        dispatcherThread = new Thread(new DispatcherRunnable());
    }

    /**
     * Starts the dispatcher.
     */
    public void start() {
        dispatcherThread.start();
    }

    /**
     * Class executed by separate thread thats accept the client connections.
     */
    private class DispatcherRunnable implements Runnable {

        @Override
        public void run() {
            try {
                Socket clientSocket;
                while ((clientSocket = serverSocket.accept()) != null && !stopped) {
                    // A connection that cannot be served is dropped; the node goes on accepting.
                    try {
                        handleRequest(clientSocket);
                    } catch (IOException e) {
                        logger.warn("Cannot serve a data connection.", e);
                        clientSocket.close();
                    }
                }
            } catch (IOException e) {
                if (!stopped) {
                    logger.fatal("Internal error.", e);
                }
            }
        }

    }

    /**
     * Stops this dispatcher.
     */
    public void stop() {
        // connect to my own socket so the accept loop notices the stop flag.
        try {
            stopped = true;
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(InetAddress.getLocalHost(), port));
            sock.close();
            // Frees the data port, so the component can start again.
            serverSocket.close();
        } catch (Exception ex) {
            logger.fatal("Failed to trigger web server shutdown", ex);
        }
    }

    private void handleRequest(Socket clientSocket) throws IOException {
        SCExecuteNodeRequestHandler handler = new SCExecuteNodeRequestHandler(clientSocket, logger, fs, this, dbSupport, contributedSupport);
        synchronized (this) {
            activeHandlers.add(handler);
        }
        new Thread(handler).start();
    }

    /**
     * Unregister the handler - request processing is finished.
     * @param handler the handler.     
     */
    public synchronized void unregisterHandler(SCExecuteNodeRequestHandler handler) {
        activeHandlers.remove(handler);
    }

    public synchronized SCExecuteNodeRequestHandler.SCExecuteNodeRequestHandlerInfo[] getHandlersInfo() {
        SCExecuteNodeRequestHandler.SCExecuteNodeRequestHandlerInfo[] infos = new SCExecuteNodeRequestHandler.SCExecuteNodeRequestHandlerInfo[activeHandlers.size()];
        int i = 0;
        for (SCExecuteNodeRequestHandler handler : activeHandlers) {
            infos[i] = handler.getInfo();
            i++;
        }
        return infos;
    }

}
