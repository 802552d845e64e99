// Stand-in for the host's server component bean base.
package com.garnolor.dqc.server.services;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;

public abstract class BaseServerComponent {
    public abstract String[] requiredCapabilities();

    public abstract IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException;
}
