package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): the user properties a search can match. */
public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");
    public static final Property<String> EMAIL = new Property<>("email");

    private UserTermKeys() {
    }
}
