// Stand-in for the host's runtime error sink of a running plan.
package com.garnolor.dqc.model.environment.error;

import com.garnolor.dqc.commons.error.RuntimeErrorSeverity;

public interface IErrorProcessingSupport {
    void processError(RuntimeErrorSeverity severity, String source, String text);
}
