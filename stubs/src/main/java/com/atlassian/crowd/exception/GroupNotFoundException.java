package com.atlassian.crowd.exception;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): no group has this name. */
public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
