package com.atlassian.jira.avatar;

/** Stand-in for the host's Jira API (Jira provides the real one): an avatar picture. */
public interface Avatar {
    /** The sizes an avatar is shown in. */
    enum Size {
        SMALL
    }
}
