package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Stand-in for the host's atlassian-cache API (Jira/Confluence provide the real one): builds CacheSettings. */
public class CacheSettingsBuilder {
    private Long expireAfterAccess;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess);
    }
}
