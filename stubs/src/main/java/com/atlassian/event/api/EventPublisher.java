package com.atlassian.event.api;

/** Stand-in for the host's atlassian-event API (Jira/Confluence provide the real one): publishes events to @EventListener methods. */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
