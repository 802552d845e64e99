// Stand-in for the host's RPC naming container.
package com.garnolor.dqc.communication.rpc.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NamingContainerImpl implements INamingContainer {
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    public void registerService(Class<?> iface, Object service) {
        services.put(iface.getName(), service);
    }

    public Object getService(String ifaceName) {
        return services.get(ifaceName);
    }
}
