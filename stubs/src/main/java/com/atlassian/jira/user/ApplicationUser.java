package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/** Stand-in for the host's Jira API (Jira provides the real one): a Jira user; two are equal when their keys are. */
public interface ApplicationUser {
    /** The lasting key, which differs from the user name. */
    String getKey();

    /** The user name (same as getName). */
    String getUsername();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    long getDirectoryId();

    User getDirectoryUser();
}
