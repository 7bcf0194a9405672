package com.atlassian.cache;

/** Stand-in for the host's atlassian-cache API (Jira/Confluence provide the real one): named caches. */
public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name);

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
