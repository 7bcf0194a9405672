package com.atlassian.jira.license;

import java.util.Set;

import com.atlassian.application.api.ApplicationKey;

/** Stand-in for the host's Jira API (Jira provides the real one): the applications a licence covers and their user limits. */
public interface LicensedApplications {
    Set<ApplicationKey> getKeys();

    int getUserLimit(ApplicationKey key);
}
