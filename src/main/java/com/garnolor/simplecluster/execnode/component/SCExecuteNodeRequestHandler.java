/*
 * Serves one data connection on its own thread. It receives a packed model configuration, builds a
 * ModelRunner from it and tells the client whether initialisation worked. Then, for each input
 * command, it runs the model on one chunk and streams the results back, until a close command
 * arrives or a chunk fails. Progress is kept in an info object that the dispatcher exposes through
 * getHandlersInfo. However the session ends, it closes the protocol and the socket, deletes the
 * unpacked configuration, disposes the runner and unregisters from the dispatcher.
 */
package com.garnolor.simplecluster.execnode.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.simplecluster.io.SCRemoteProtocol;
import com.garnolor.simplecluster.model.ConfigurationPackHelper;
import com.garnolor.simplecluster.modelrunner.ModelRunner;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * Handles client requests from one client. 
 *  
 */
public class SCExecuteNodeRequestHandler implements Runnable {

    private final ILogger logger;
    private final IFileSystem fs;
    private ModelRunner modelRunner;

    private final SCRemoteProtocol proto;

    private final SCExecuteNodeRequestDispatcher dispatcher;

    private final SCExecuteNodeRequestHandlerInfo info;

    private final Socket socket;

    private final IDatabaseSupport dbSupport;

    private final IContributedSupportRegistry contributedSupport;

    /**
     * Constructor.
     * @param socket the socket where to accept data.
     * @param logger the logger.
     * @param fs  file system.
     * @param dispatcher the dispatcher.
     * @param dbSupport database support.
     * @throws IOException on IO error.
     */
    public SCExecuteNodeRequestHandler(Socket socket, ILogger logger, IFileSystem fs, SCExecuteNodeRequestDispatcher dispatcher, IDatabaseSupport dbSupport, IContributedSupportRegistry contributedSupport) throws IOException {
        super();
        this.socket = socket;
        this.logger = logger;
        this.fs = fs;
        this.dispatcher = dispatcher;
        this.dbSupport = dbSupport;
        this.contributedSupport = contributedSupport;
        // The streams are opened in the constructor, so an IOException here reaches the
        // dispatcher, which logs it and closes the socket before any thread starts.
        this.proto = new SCRemoteProtocol(socket.getInputStream(), socket.getOutputStream(), logger);
        // The client host name is resolved once, when the connection is accepted.
        this.info = new SCExecuteNodeRequestHandlerInfo(socket.getInetAddress().getHostName());
    }

    @Override
    public void run() {
        try {
            // Declared outside the inner try so that the finally block can delete the unpacked
            // directory.
            ConfigurationPackHelper.UnpackMessenger configFile = null;
            try {
                // A client that does not start configuration transfer gets no processing; the
                // connection just goes through cleanup.
                if (proto.isConfigInitializationStarted()) {
                    configFile = proto.receiveConfiguration(fs);
                    if (configFile != null) {
                        // Recorded so that the console page can show where this session's
                        // configuration was unpacked.
                        info.setConfigDir(configFile.getUnpackRootDir().getAbsolutePath());

                        proto.startInitializingModel();
                        try {
                            modelRunner = new ModelRunner(configFile.getConfigFile(), configFile.getFs(), dbSupport, contributedSupport, logger);
                        } catch (ModelRunner.ModelRunnerInitException e) {
                            // The failure is sent and flushed before rethrowing, so the client
                            // learns why before the socket is closed; the outer catch logs the
                            // rethrown exception.
                            proto.modelInitializationFailed(e);
                            proto.flush();
                            throw e;
                        }

                        proto.modelInitializationSuccess();
                        proto.flush();

                        // Read exactly once, after the init reply and before the first command, so
                        // this order must match what the client sends.
                        proto.receiveChunkCompression();

                        while (true) {
                            // Any command other than close or input fails the assertion below, and
                            // the exception ends the session.
                            int cmd = proto.receiveCmd();
                            // all input data sent
                            if (cmd == SCRemoteProtocol.CMD_CLOSE) {
                                break;
                            }
                            // input data follow
                            AssertUtil.assertEquals(SCRemoteProtocol.CMD_INPUT, cmd, "Expected input command.");
                            

                            // A false result stops the session; chunks the client still sends are
                            // not read.
                            if (!modelRunner.run(proto.createInputStreamToReceiveData(), proto.createOutputStreamToSendData())) {
                                logger.warn("Error when processing one chunk.");
                                break;
                            } else {
                                // The counts are copied from the runner after each successful
                                // chunk, so the console shows progress as of the last completed
                                // chunk.
                                info.setOutputRecordsProcessed(modelRunner.getOutputRecordsProcessed());
                                info.setInputRecordsProcessed(modelRunner.getInputRecordsProcessed());
                                logger.debug("Success when processing one chunk.");
                            }
                        }
                    }
                }
            } finally { // close connection on finish.
                // Each cleanup step has its own try, so a failure in one still lets the later
                // steps run; the protocol is closed before its socket.
                try {
                    proto.close();
                } catch (Exception e) {
                    logger.warn("Error when closing connection.", e);
                }
                try {
                    socket.close();

                } catch (Exception e) {
                    logger.warn("Error when closing socket.", e);
                }
                try {
                    if (configFile != null) {
                        FsUtil.deleteDir(configFile.getUnpackRootDir(), true);
                    }
                } catch (Exception e) {
                    logger.warn("Error when deleting temporary configuration directory.", e);
                }
                try {
                    if (modelRunner != null) {
                        modelRunner.dispose();
                    }
                } catch (Exception e) {
                    logger.warn("Error when disposing the model runner.", e);
                }
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so only this connection's thread ends.
            logger.fatal("Error.", e);
        } finally {
            // Runs on every exit path, so the dispatcher's active list holds only sessions that
            // are still running.
            dispatcher.unregisterHandler(this);
        }
    }

    public SCExecuteNodeRequestHandlerInfo getInfo() {
        return info;
    }
    
    /**
     * Info about the request handled by this handler.
     */
    public static class SCExecuteNodeRequestHandlerInfo {

        private final String clientHostname;
        private String configDir;
        /**
         * Both counts stay 0 until the first chunk succeeds.
         */
        private int inputRecordsProcessed = 0;
        private int outputRecordsProcessed = 0;
        /**
         * Set when the info object is created, that is, when the handler is built for an accepted
         * connection.
         */
        private final Date startedAt = new Date();

        public int getInputRecordsProcessed() {
            return inputRecordsProcessed;
        }

        public void setConfigDir(String configDir) {
            this.configDir = configDir;
        }

        public void setInputRecordsProcessed(int inputRecordsProcessed) {
            this.inputRecordsProcessed = inputRecordsProcessed;
        }

        public SCExecuteNodeRequestHandlerInfo(String clientHostname) {
            this.clientHostname = clientHostname;
        }

        /**
         * @return the clientHostname
         */
        public String getClientHostname() {
            return clientHostname;
        }

        /**
         * @return the configDir
         */
        public String getConfigDir() {
            return configDir;
        }

        /**
         * @return the startedAt
         */
        public Date getStartedAt() {
            return startedAt;
        }

        public void setOutputRecordsProcessed(int outputRecordsProcessed) {
            this.outputRecordsProcessed = outputRecordsProcessed;
        }

        public int getOutputRecordsProcessed() {
            return outputRecordsProcessed;
        }

    }

}
