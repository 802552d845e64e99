// Stand-in for the host server's registry of services.
package com.garnolor.dqc.server.config;

public interface IServiceRegistry {
    /** The service of that type, or null. */
    <T> T findService(Class<T> type);
}
