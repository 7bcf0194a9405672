package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): a search built by QueryBuilder. */
public interface Query<T> {
    Class<T> getReturnType();

    int getStartIndex();

    /** At most this many results; -1 for all. */
    int getMaxResults();
}
