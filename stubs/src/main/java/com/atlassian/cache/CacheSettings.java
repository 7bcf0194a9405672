package com.atlassian.cache;

/** Stand-in for the host's atlassian-cache API (Jira/Confluence provide the real one): a cache's settings. */
public final class CacheSettings {
    private final Long expireAfterAccess;

    CacheSettings(Long expireAfterAccess) {
        this.expireAfterAccess = expireAfterAccess;
    }

    /** Milliseconds an entry stays after its last access, or null for no expiry. */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }
}
