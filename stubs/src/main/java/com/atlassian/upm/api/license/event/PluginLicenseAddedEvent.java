package com.atlassian.upm.api.license.event;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): a licence was added to the plugin. */
public class PluginLicenseAddedEvent {
}
