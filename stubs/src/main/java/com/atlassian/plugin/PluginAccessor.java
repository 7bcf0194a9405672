package com.atlassian.plugin;

/** Stand-in for the host's plugin framework (Jira/Confluence provide the real one): finds installed plugins. */
public interface PluginAccessor {
    /** The plugin with this key, or null. */
    Plugin getPlugin(String key);
}
