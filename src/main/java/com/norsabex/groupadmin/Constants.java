/*
 * Gathers shared constants for the group-admin plugin: page sizes, host product names, string keys
 * for plugin and host license details, plugin keys, names of statistics attributes and identifiers
 * for the my-groups views. All of them are compile-time constants, so any class that uses them
 * gets the values inlined when it is compiled.
 */
package com.norsabex.groupadmin;

public class Constants
{
    public static final int ADMIN_PAGE_SIZE = 20;
    public static final int USER_PAGE_SIZE = 20;
    public static final int USER_CACHE_TIME = 5;
    public static final String JIRA = "JIRA";
    public static final String CONFLUENCE = "CONFLUENCE";

    /**
     * DelGroupsAnalyticsImpl compares the statistics setting to this value with equals, so only
     * the exact lowercase string on turns event sending on; ON or true does not.
     */
    public static final String CAPTURE_ANALYTICS_ON = "on";

    /**
     * The string values differ from the constant names (PLUGIN_LICENSE_IS_UNLIMITED_EDITION is
     * isUnlimitedUsers), so a search for a key must use the value.
     */
    public static final String PLUGIN_VERSION_KEY = "pluginVersion";
    public static final String PLUGIN_KEY_KEY = "pluginKey";
    public static final String PLUGIN_LICENSE_KEY = "pluginLicense";
    public static final String PLUGIN_LICENSE_SEN = "pluginLicenseSEN";
    public static final String PLUGIN_LICENSE_IS_DATA_CENTER = "isDataCenter";
    public static final String PLUGIN_LICENSE_IS_UNLIMITED_EDITION = "isUnlimitedUsers";
    public static final String PLUGIN_LICENSE_ERROR = "pluginLicenseError";
    public static final String PLUGIN_LICENSE_IS_EVAL = "isEvaluation";
    public static final String PLUGIN_LICENSE_IS_SUBSCRIPTION = "isSubscription";
    public static final String PLUGIN_LICENSE_TYPE = "pluginLicenseType";
    public static final String PLUGIN_LICENSE_IS_MAINTENANCE_EXPIRED = "isMaintenanceExpired";

    /**
     * Key names for host license details, each value prefixed with host.
     */
    public static final String HOST_VERSION_KEY = "hostVersion";
    public static final String HOST_SEN_KEY = "hostSEN";
    public static final String HOST_LICENSE_LEVEL_KEY = "hostLicenseLevel";
    public static final String HOST_LICENSE_TYPE_KEY = "hostLicenseType";
    public static final String HOST_SERVER_ID_KEY = "hostServerId";
    public static final String HOST_IS_DATA_CENTER = "hostIsDataCenter";
    public static final String HOST_IS_EVALUATION = "hostIsEvaluation";
    public static final String HOST_EDITION = "hostEdition";
    public static final String HOST_MAX_USERS_KEY = "hostMaxUsers";

    public static final String PLUGIN_KEY = "com.norsabex.delegated-group-management";

    /**
     * This gives "com.norsabex.delegated-group-management-in-jira", and the line below ends
     * "-in-confluence".
     */
    public static final String JIRA_PLUGIN_KEY = PLUGIN_KEY + "-in-jira";
    public static final String CONFLUENCE_PLUGIN_KEY = PLUGIN_KEY + "-in-confluence";

    public static final String NONE = "NONE";

    /**
     * Attribute names for configuration statistics and for an error message.
     */
    public static final String CONFIG_LIST = "configList";
    public static final String ERROR_MSG = "errorMessage";
    public static final String TOTAL_DELEGATED_GROUPS = "totalNoOfDelegatedGroups";
    public static final String MAX_OWNER_GROUPS = "maxNoOfOwnerGroups";
    public static final String MAX_OWNER_USERS = "maxNoOfOwnerUsers";
    public static final String NO_OF_ZERO_OWNER_GROUPS = "noOfZeroOwnerGroups";
    public static final String MAX_NUMBER_OF_OWNERS_FOR_A_GROUP = "maxNoOfOwnersForAGroup";

    /**
     * Identifiers for the three my-groups views: default, recent and favorite.
     */
    public static final String MYGROUPS_DEFAULT_VIEW = "default";
    public static final String MYGROUPS_RECENTLY_ADDED_VIEW = "recent";
    public static final String MYGROUPS_MY_FAVORITES_VIEW = "favorite";
}
