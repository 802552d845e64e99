/*
 * Wraps one ILogger for its whole life and forwards every call to it. Each sub-logger it creates
 * is wrapped again, so fatal reports stay downgraded to warnings in every logger derived from this
 * one.
 */
package com.garnolor.simplecluster.step;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

/**
 * Passes every call to the wrapped logger, except that fatal messages are logged as warnings.
 */
public class FatalToWarnLoggerDelegate implements ILogger {

    private final ILogger delegate;

    public FatalToWarnLoggerDelegate(ILogger delegate) {
        this.delegate = delegate;
    }

    @Override
    public void debug(String msg) {
        delegate.debug(msg);
    }

    @Override
    public void info(String msg) {
        delegate.info(msg);
    }

    @Override
    public void warn(String msg) {
        delegate.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        delegate.warn(msg, t);
    }

    @Override
    public void fatal(String msg) {
        delegate.warn(msg);
    }

    @Override
    public void fatal(String msg, Throwable t) {
        delegate.warn(msg, t);
    }

    @Override
    public ILogger createSubLogger(String name) {
        // Wrapping the delegate's sub-logger keeps the downgrade in force there. Returning the
        // sub-logger bare would let its fatal calls through at fatal level.
        return new FatalToWarnLoggerDelegate(delegate.createSubLogger(name));
    }
}
