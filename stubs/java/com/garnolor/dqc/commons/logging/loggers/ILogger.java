// Stand-in for the host's logger interface.
package com.garnolor.dqc.commons.logging.loggers;

public interface ILogger {
    void debug(String msg);
    void info(String msg);
    void warn(String msg);
    void warn(String msg, Throwable t);
    void fatal(String msg);
    void fatal(String msg, Throwable t);
    ILogger createSubLogger(String name);
}
