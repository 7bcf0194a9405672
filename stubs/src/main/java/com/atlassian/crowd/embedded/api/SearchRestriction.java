package com.atlassian.crowd.embedded.api;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): a condition that search results meet. */
public interface SearchRestriction {
}
