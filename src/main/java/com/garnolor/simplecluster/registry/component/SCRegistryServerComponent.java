/*
 * Server component entry point. It declares that the web console capability must be present and
 * creates the instance that runs the node registry.
 */
package com.garnolor.simplecluster.registry.component;

import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

@Invisible
@ServerComponent(category = @ServerComponentCategory("server.component.category.experimental"),
                 order = 100)
public class SCRegistryServerComponent extends BaseServerComponent {

    @Override
    public String[] requiredCapabilities() {
        // The instance registers pages and a menu item on the web console, so it cannot work
        // without this capability.
        return new String[] {"WebConsole"};
    }

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        return new SCRegistryServerComponentInstance(serverConfig, logger, this);
    }

}
