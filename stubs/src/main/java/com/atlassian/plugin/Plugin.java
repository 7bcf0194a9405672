package com.atlassian.plugin;

/** Stand-in for the host's plugin framework (Jira/Confluence provide the real one): an installed plugin. */
public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
