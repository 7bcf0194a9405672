package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): the kind of a plugin licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEVELOPER
}
