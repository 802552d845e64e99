// Stand-in for the host's model context.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IModelContext extends IContributedSupportRegistry {
    IFileSystem getFileSystem();
}
