package com.atlassian.user;

/** Stand-in for the host's atlassian-user API (Confluence provides the real one): a user. */
public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
