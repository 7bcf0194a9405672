package com.atlassian.upm.datacentercompatibility;

import com.atlassian.upm.api.util.Option;

/** Stand-in for the UPM compatibility library (bundled with Atlassian plugins): facts about the host product's licence. */
public interface HostLicenseInformation {
    boolean isDataCenter();

    boolean isEvaluation();

    Option<String> getEdition();
}
