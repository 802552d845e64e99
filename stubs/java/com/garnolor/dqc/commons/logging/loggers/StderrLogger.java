// Stand-in for the host's console logger: prints level, logger name and message to stderr.
// Debug lines are printed only when the system property "debug" is set.
package com.garnolor.dqc.commons.logging.loggers;

public class StderrLogger implements ILogger {
    private static final boolean DEBUG = System.getProperty("debug") != null;
    private final String name;

    public StderrLogger(String name) {
        this.name = name;
    }

    private void log(String level, String msg, Throwable t) {
        System.err.println(level + " [" + name + "] " + msg + (t == null ? "" : ": " + t));
    }

    public void debug(String msg) { if (DEBUG) log("DEBUG", msg, null); }
    public void info(String msg) { log("INFO", msg, null); }
    public void warn(String msg) { log("WARN", msg, null); }
    public void warn(String msg, Throwable t) { log("WARN", msg, t); }
    public void fatal(String msg) { log("FATAL", msg, null); }
    public void fatal(String msg, Throwable t) { log("FATAL", msg, t); }
    public ILogger createSubLogger(String sub) { return new StderrLogger(name + "." + sub); }
}
