package com.garnolor.simplecluster.execnode.component;

import com.garnolor.dqc.commons.annotations.Invisible;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.annotations.ServerComponent;
import com.garnolor.dqc.model.annotations.ServerComponentCategory;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponent;

/**
 * Execute node server component.
 *  
 */
@Invisible
@ServerComponent (category = @ServerComponentCategory("server.component.category.experimental"), order = 100)
public class SCExecuteNodeComponent extends BaseServerComponent {

    private String registryServerHostname;
    private int registryServerPort = -1;
    private String[] groups;
    private int dataPort;

    /**
     * @return Hostname where the registry server is running.
     */
    @Required
    public String getRegistryServerHostname() {
        return registryServerHostname;
    }

    /**
     * Sets the hostname where the registry server is running.
     * @param registryServerHostname the hostname to set
     */
    public void setRegistryServerHostname(String registryServerHostname) {
        this.registryServerHostname = registryServerHostname;
    }

    /**
     * @return the registryServerPort
     */
    @Required
    public int getRegistryServerPort() {
        return registryServerPort;
    }

    /**
     * @param registryServerPort the registryServerPort to set
     */
    public void setRegistryServerPort(int registryServerPort) {
        this.registryServerPort = registryServerPort;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public String[] getGroups() {
        return groups;
    }

    @Override
    public String[] requiredCapabilities() {
        return new String[] { "WebConsole" };
    }

    /**
     * @return the port where the data connections are accepted (that is when executing models).
     */
    @Required
    public int getDataPort() {
        return dataPort;
    }

    public void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

    @Override
    public IServerComponentInstance init(IServerConfig serverConfig, ILogger logger) throws ConfigException {
        return new SCExecuteNodeComponentInstance(serverConfig, logger, this);
    }

}
