package com.atlassian.user;

/** Stand-in for the host's atlassian-user API (Confluence provides the real one): a user or group look-up failed. */
public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
