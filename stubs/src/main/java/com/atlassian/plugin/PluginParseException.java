package com.atlassian.plugin;

/** Stand-in for the host's plugin framework (Jira/Confluence provide the real one): a module could not be set up. */
public class PluginParseException extends RuntimeException {
}
