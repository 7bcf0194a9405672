package com.atlassian.plugin;

/** Stand-in for the host's plugin framework (Jira/Confluence provide the real one): a plugin's descriptor information. */
public interface PluginInformation {
    String getVersion();
}
