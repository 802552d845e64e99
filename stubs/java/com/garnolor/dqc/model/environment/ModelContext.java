// Stand-in for the host's model context: a file system and the contributed supports.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.model.environment.contribution.IContributedSupportRegistry;
import com.garnolor.dqc.resources.local.IFileSystem;

public class ModelContext implements IModelContext {
    private final IFileSystem fs;
    private final IContributedSupportRegistry contributed;

    public ModelContext(IFileSystem fs, IContributedSupportRegistry contributed) {
        this.fs = fs;
        this.contributed = contributed;
    }

    public IFileSystem getFileSystem() {
        return fs;
    }

    public Object getContributedSupport(Class<?> type) {
        return contributed == null ? null : contributed.getContributedSupport(type);
    }
}
