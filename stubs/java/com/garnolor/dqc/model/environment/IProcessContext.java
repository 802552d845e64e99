// Stand-in for the host's context of a running plan.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.model.environment.error.IErrorProcessingSupport;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IProcessContext {
    IErrorProcessingSupport getErrorProcessingSupport();
    ILogger getLogger();
    IModelContext getModelContext();
    IFileSystem getFileSystem();
}
