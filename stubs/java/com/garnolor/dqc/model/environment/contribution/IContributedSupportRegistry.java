// Stand-in for the host's registry of contributed supports.
package com.garnolor.dqc.model.environment.contribution;

public interface IContributedSupportRegistry {
    /** The support of that type, or null. */
    Object getContributedSupport(Class<?> type);
}
