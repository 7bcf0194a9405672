package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's Jira API (Jira provides the real one): Jira's own user look-ups. */
public interface UserManager {
    /** The user with this key, or null. */
    ApplicationUser getUserByKey(String userKey);

    /** The user with this name (ignoring case), or null. */
    ApplicationUser getUserByName(String userName);
}
