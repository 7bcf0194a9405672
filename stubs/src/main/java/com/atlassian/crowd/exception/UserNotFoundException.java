package com.atlassian.crowd.exception;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): no user has this name. */
public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
