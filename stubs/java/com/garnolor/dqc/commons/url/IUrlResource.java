// Stand-in for the host's named URL resource.
package com.garnolor.dqc.commons.url;

public interface IUrlResource {
    String getUrl();
}
