package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): how a term is matched. */
public enum MatchMode {
    /** The property contains the value, ignoring case. */
    CONTAINS
}
