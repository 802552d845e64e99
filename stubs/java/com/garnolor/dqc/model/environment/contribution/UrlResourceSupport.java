// Stand-in for the host's URL resources: a map of names to URLs, contributed to a model.
package com.garnolor.dqc.model.environment.contribution;

import com.garnolor.dqc.commons.url.IUrlResource;

import java.util.Map;

public class UrlResourceSupport implements IUrlResourceSupport, IContributedSupportRegistry {
    private final Map<String, String> urls;

    public UrlResourceSupport(Map<String, String> urls) {
        this.urls = urls;
    }

    public IUrlResource getUrlByName(String name) {
        final String url = urls.get(name);
        return url == null ? null : () -> url;
    }

    public Object getContributedSupport(Class<?> type) {
        return type.isInstance(this) ? this : null;
    }
}
