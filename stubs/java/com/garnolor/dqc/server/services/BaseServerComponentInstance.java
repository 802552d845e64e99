// Stand-in for the host's server component instance base.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.IServerComponentInstance;

public abstract class BaseServerComponentInstance implements IServerComponentInstance {
    private final ILogger logger;

    public BaseServerComponentInstance(BaseServerComponent configBean, ILogger logger) {
        this.logger = logger;
    }

    public ILogger getLogger() {
        return logger;
    }
}
