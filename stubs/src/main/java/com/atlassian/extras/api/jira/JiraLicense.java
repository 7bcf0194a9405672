package com.atlassian.extras.api.jira;

/** Stand-in for the host's licence API (Jira provides the real one): a Jira licence's terms. */
public interface JiraLicense {
    /** The licensed number of users; -1 for unlimited. */
    int getMaximumNumberOfUsers();
}
