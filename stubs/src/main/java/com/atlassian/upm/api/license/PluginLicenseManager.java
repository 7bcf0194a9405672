package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): this plugin's licence. */
public interface PluginLicenseManager {
    /** The plugin's licence, or none when it has none. */
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
