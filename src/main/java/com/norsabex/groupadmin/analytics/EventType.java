/*
 * Lists the analytics event kinds. Each constant carries a lower-case, underscore-separated name
 * that toString returns and that DelGroupsAnalyticsHelper posts as the event name.
 */
package com.norsabex.groupadmin.analytics;

public enum EventType
{
    INSTALL("install"),
    UNINSTALL("uninstall"),
    LICENSE_ADDED("license_added"),
    LICENSE_UPDATED("license_updated"),
    GENERAL_CONFIG("general_config"),
    DELEGATED_GROUP_ADDED("delegated_group_added"),
    DELEGATED_GROUP_REMOVED("delegated_group_removed"),
    ADDED_OWNER_USER_TO_DELEGATED_GROUP("added_owner_user_to_delegated_group"),
    ADDED_OWNER_GROUP_TO_DELEGATED_GROUP("added_owner_group_to_delegated_group"),
    REMOVED_OWNER_USER_FROM_DELEGATED_GROUP("removed_owner_user_from_delegated_group"),
    REMOVED_OWNER_GROUP_FROM_DELEGATED_GROUP("removed_owner_group_from_delegated_group"),
    REMOVED_OWNER_USER_ACROSS_ALL_DELEGATED_GROUPS("removed_owner_user_across_all_delegated_groups"),
    REMOVED_OWNER_GROUP_ACROSS_ALL_DELEGATED_GROUPS("removed_owner_group_across_all_delegated_groups");

    private String eventType;

    EventType(String eventType){
        this.eventType = eventType;
    }

    /**
     * Because toString is overridden, string concatenation yields license_added rather than
     * LICENSE_ADDED, while name() and valueOf still use the constant names.
     */
    public String toString(){
        return this.eventType;
    }
}
