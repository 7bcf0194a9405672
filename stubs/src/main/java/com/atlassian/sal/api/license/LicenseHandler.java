package com.atlassian.sal.api.license;

/**
 * Stand-in for the host's SAL API (Jira/Confluence provide the real one): the host's licence handler.
 * The plugin calls none of its members; it only hands it to CompatibilityHostLicenseInformation.
 */
public interface LicenseHandler {
}
