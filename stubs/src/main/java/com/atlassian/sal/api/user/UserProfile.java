package com.atlassian.sal.api.user;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): a user's key, name, full name and e-mail. */
public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
