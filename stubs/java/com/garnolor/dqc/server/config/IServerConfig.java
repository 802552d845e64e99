// Stand-in for the host server's configuration handed to components.
package com.garnolor.dqc.server.config;

import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IServerConfig {
    IServiceRegistry getServiceRegistry();
    IFileSystem getFileSystem();
    /** The services served on the server's RPC port. */
    INamingContainer getNamingContainer();
}
