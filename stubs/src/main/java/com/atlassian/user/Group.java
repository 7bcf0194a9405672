package com.atlassian.user;

/** Stand-in for the host's atlassian-user API (Confluence provides the real one): a group. */
public interface Group {
    String getName();
}
