package com.atlassian.crowd.embedded.api;

import java.util.Set;

/** Stand-in for the host's Crowd embedded API (Jira/Confluence provide the real one): a user directory. */
public interface Directory {
    Set<OperationType> getAllowedOperations();
}
