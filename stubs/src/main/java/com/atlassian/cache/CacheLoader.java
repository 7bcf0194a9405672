package com.atlassian.cache;

import javax.annotation.Nonnull;

/** Stand-in for the host's atlassian-cache API (Jira/Confluence provide the real one): fills cache misses. */
public interface CacheLoader<K, V> {
    V load(@Nonnull K key);
}
