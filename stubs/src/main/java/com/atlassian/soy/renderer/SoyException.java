package com.atlassian.soy.renderer;

/** Stand-in for the host's Soy renderer API (Jira/Confluence provide the real one): a failed render. */
public class SoyException extends RuntimeException {
    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
