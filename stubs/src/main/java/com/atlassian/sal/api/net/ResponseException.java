package com.atlassian.sal.api.net;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): a failed outgoing HTTP request. */
public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
