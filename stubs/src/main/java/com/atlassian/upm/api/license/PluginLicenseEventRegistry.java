package com.atlassian.upm.api.license;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): registers listeners for this plugin's licence events. */
public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
