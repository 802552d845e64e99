/*
 * Wraps one TCP connection to an execution node and drives the remote protocol over it. The caller
 * either sends the configuration or announces that none will come, then issues the input command
 * and streams data through the protocol's streams, and finally closes. The socket connects to the
 * data port, while the stored port labels the sub-logger and, together with hostname, decides
 * equality. A refused configuration is logged as a warning and reported through a false result
 * instead of an exception.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.simplecluster.io.SCRemoteProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Handles connection to the execution node.
 */
public class ExecNodeConnection {

    private final Socket socket;
    private final String hostname;
    private final int port;
    private final SCRemoteProtocol proto;
    private final ILogger logger;
    private final boolean compressed;

    public ExecNodeConnection(String hostname, int port, int dataPort, ILogger logger, boolean compressed) throws UnknownHostException, IOException {
        super();
        this.hostname = hostname;
        this.port = port;
        this.compressed = compressed;
        this.logger = logger.createSubLogger(hostname + ':' + port);

        this.socket = new Socket(hostname, dataPort);
        // Keep-alive lets TCP probe an idle link, so a node that has vanished eventually shows up
        // as an I/O error on the next read or write.
        socket.setKeepAlive(true);

        this.proto = new SCRemoteProtocol(socket.getInputStream(), socket.getOutputStream(), logger);

    }

    /**
     * Sends the transformation configuration to remote node
     *
     * @return true iff the configuration was loaded successfully
     * @throws IOException
     */
    public boolean sendConfiguration(IFileSystem fs, String fileName) throws IOException {
        // Steps run in a fixed order: announce, send the file, wait for model initialization, then
        // send the chunk-compression flag. A non-null message from the remote side at any step
        // returns false before compression is sent.
        proto.configInitializationStarted();

        String res = proto.sendConfiguration(fs, fileName);
        if(res != null) {
            logger.warn(res);
            return false;
        }

        String initializingMsg = proto.modelInitializing();
        if(initializingMsg != null) {
            logger.warn(initializingMsg);
            return false;
        }
        proto.sendChunkCompression(compressed);
        return true;
    }

    /**
     * Indicates that configuration was not sent to the execution node.
     */
    public void configNotSent() throws IOException {
        proto.configInitializationNotSent();
    }

    public void sendingInputCmd() throws IOException {
        proto.sendInput();
    }

    public OutputStream getOutputStreamToSendNonZeroData() {
        return proto.createOutputStreamToSendData();
    }

    public InputStream getInputStreamToReceiveNonZeroData() {
        return proto.createInputStreamToReceiveData();
    }

    public void close() throws IOException {
        try {
            // The close message is tried first; if it throws, the finally block still releases the
            // protocol and the socket.
            proto.sendClose();
        } finally {
            // Closed even when the node is gone and the close message fails.
            proto.close();
            socket.close();
        }
    }

    @Override
    public String toString() {
        return "exec node connection:'" + hostname + ", " + port;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ExecNodeConnection)) {
            return false;
        }
        // Equality uses hostname and the stored port only; hashCode uses hostname alone, which
        // stays consistent because equal objects share a hostname.
        String oHostname = ((ExecNodeConnection)obj).hostname;
        int oPort = ((ExecNodeConnection)obj).port;
        return ObjectUtils.objectsEqual(oHostname, hostname) && this.port == oPort;
    }

    @Override
    public int hashCode() {
        return hostname == null ? 0 : hostname.hashCode();
    }

}
