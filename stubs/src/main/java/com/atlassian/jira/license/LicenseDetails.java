package com.atlassian.jira.license;

import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.jira.JiraLicense;

/** Stand-in for the host's Jira API (Jira provides the real one): one installed Jira licence. */
public interface LicenseDetails {
    /** For example "JIRA Software". */
    String getApplicationDescription();

    LicenseType getLicenseType();

    String getSupportEntitlementNumber();

    JiraLicense getJiraLicense();

    LicensedApplications getLicensedApplications();
}
