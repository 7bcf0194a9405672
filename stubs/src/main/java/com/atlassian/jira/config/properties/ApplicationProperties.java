package com.atlassian.jira.config.properties;

/** Stand-in for the host's Jira API (Jira provides the real one): Jira's settings, e.g. "jira.version". */
public interface ApplicationProperties {
    /** The setting's value, or null. */
    String getString(String key);
}
