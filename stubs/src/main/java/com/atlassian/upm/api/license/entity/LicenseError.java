package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): why a plugin licence is not valid. */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH, EDITION_MISMATCH
}
