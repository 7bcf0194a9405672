package com.atlassian.sal.api.pluginsettings;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): plugin settings. */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
