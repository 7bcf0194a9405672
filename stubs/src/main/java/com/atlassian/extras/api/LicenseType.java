package com.atlassian.extras.api;

/** Stand-in for the host's licence API (Jira/Confluence provide the real one): the kind of a host licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING
}
