package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.PluginAccessor;

/** Stand-in for the host's Jira API (Jira provides the real one): static access to Jira's components, filled by the host. */
public final class ComponentAccessor {
    /** Finds a host component by type; the host hands one in at start. */
    public interface Worker {
        <T> T getComponent(Class<T> type);
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker componentWorker) {
        worker = componentWorker;
    }

    public static <T> T getComponent(Class<T> type) {
        if (worker == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return worker.getComponent(type);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }
}
