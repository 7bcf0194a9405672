package com.atlassian.crowd.exception;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): the directory does not allow the change. */
public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
