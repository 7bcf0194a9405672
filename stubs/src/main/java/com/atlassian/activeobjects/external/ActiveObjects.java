package com.atlassian.activeobjects.external;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Stand-in for the host's ActiveObjects plugin API (Jira/Confluence provide the real one): the plugin's entities. */
public interface ActiveObjects {
    <T extends RawEntity<K>, K> T create(Class<T> type);

    void delete(RawEntity<?>... entities);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);
}
