// Stand-in for the host's RPC logging adapter: the RPC layer logs through the given logger.
package com.garnolor.dqc.communication.logging;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

public class CommunicationLoggerAdapter {
    private final ILogger logger;

    public CommunicationLoggerAdapter(ILogger logger) {
        this.logger = logger;
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }
}
