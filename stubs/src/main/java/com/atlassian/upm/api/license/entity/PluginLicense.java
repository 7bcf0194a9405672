package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): this plugin's licence. */
public interface PluginLicense {
    boolean isValid();

    /** Why the licence is not valid; none when it is. */
    Option<LicenseError> getError();

    LicenseType getLicenseType();

    Option<String> getSupportEntitlementNumber();

    boolean isDataCenter();

    boolean isUnlimitedEdition();

    boolean isEvaluation();

    boolean isSubscription();

    boolean isMaintenanceExpired();
}
