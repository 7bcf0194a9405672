package com.atlassian.upm.api.license;

import com.atlassian.upm.api.util.Option;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): facts about the host product's own licence. */
public interface HostLicenseInformation {
    boolean isDataCenter();

    boolean isEvaluation();

    /** The licence's edition, e.g. "ENTERPRISE", when it has one. */
    Option<String> getEdition();
}
