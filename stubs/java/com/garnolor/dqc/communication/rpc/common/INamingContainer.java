// Stand-in for the host's RPC naming container: the services served, by interface.
package com.garnolor.dqc.communication.rpc.common;

public interface INamingContainer {
    void registerService(Class<?> iface, Object service);

    /** The service registered under the interface's name, or null. */
    Object getService(String ifaceName);
}
