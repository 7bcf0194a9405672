package com.atlassian.crowd.search.query.entity.restriction;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): a searchable property of an entity. */
public final class Property<V> {
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
