package com.atlassian.crowd.exception;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): the directory could not carry out the change. */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
