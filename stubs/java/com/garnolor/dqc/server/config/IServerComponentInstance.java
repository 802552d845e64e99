// Stand-in for the host's running server component.
package com.garnolor.dqc.server.config;

public interface IServerComponentInstance {
    void start() throws Exception;
    void stop() throws Exception;
}
