package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): a group. */
public interface Group {
    String getName();
}
