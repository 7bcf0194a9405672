package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for the host's plugin framework (Jira/Confluence provide the real one): a plugin was enabled. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
