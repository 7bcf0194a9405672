package com.atlassian.cache;

/** Stand-in for the host's atlassian-cache API (Jira/Confluence provide the real one): a named cache. */
public interface Cache<K, V> {
    /** The cached value, loaded through the cache's loader on a miss when it has one; else null. */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
