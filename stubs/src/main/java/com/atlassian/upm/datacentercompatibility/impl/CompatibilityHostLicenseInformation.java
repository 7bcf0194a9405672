package com.atlassian.upm.datacentercompatibility.impl;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

/**
 * Stand-in for the UPM compatibility library (bundled with Atlassian plugins): answers from UPM's host
 * licence information; the SAL licence handler is taken as the real one takes it, but not needed here.
 */
public class CompatibilityHostLicenseInformation implements HostLicenseInformation {
    private final com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation;

    public CompatibilityHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                               LicenseHandler licenseHandler) {
        this.upmHostLicenseInformation = upmHostLicenseInformation;
    }

    @Override
    public boolean isDataCenter() {
        return upmHostLicenseInformation != null && upmHostLicenseInformation.isDataCenter();
    }

    @Override
    public boolean isEvaluation() {
        return upmHostLicenseInformation != null && upmHostLicenseInformation.isEvaluation();
    }

    @Override
    public Option<String> getEdition() {
        return upmHostLicenseInformation == null ? Option.<String>none() : upmHostLicenseInformation.getEdition();
    }
}
