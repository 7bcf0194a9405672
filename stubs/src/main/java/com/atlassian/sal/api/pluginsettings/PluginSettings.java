package com.atlassian.sal.api.pluginsettings;

/** Stand-in for the host's SAL API (Jira/Confluence provide the real one): a settings store. */
public interface PluginSettings {
    Object get(String key);

    /** Stores a String value (null removes the key); returns the previous value. */
    Object put(String key, Object value);
}
