// Stand-in for the host's step error reporting: turns the key into its text and hands it on.
package com.garnolor.dqc.model.environment.error;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;
import com.garnolor.dqc.commons.plugin.PluginConfiguration;

public class StepRuntimeErrorSupport {
    private final IErrorProcessingSupport support;

    public StepRuntimeErrorSupport(IErrorProcessingSupport support) {
        this.support = support;
    }

    public void reportError(RuntimeErrorSeverity severity, String source, String key, Object[] args) {
        support.processError(severity, source, PluginConfiguration.getInstance().getMessageResources().getMessage(key, args));
    }
}
