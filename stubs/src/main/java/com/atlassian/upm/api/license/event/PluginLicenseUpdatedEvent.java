package com.atlassian.upm.api.license.event;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): the plugin's licence was updated. */
public class PluginLicenseUpdatedEvent {
}
