// Stand-in for the host's named URL resources.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

public interface IUrlResourceSupport {
    /** The resource of that name, or null. */
    IUrlResource getUrlByName(String name);
}
