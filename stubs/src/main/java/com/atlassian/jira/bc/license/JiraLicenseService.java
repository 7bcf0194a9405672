package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

/** Stand-in for the host's Jira API (Jira provides the real one): Jira's installed licences. */
public interface JiraLicenseService {
    Iterable<LicenseDetails> getLicenses();

    String getServerId();
}
