/*
 * Holds the string keys used in plugin and host detail maps, two configuration file names and a
 * few fixed values. Several host keys carry the same strings as GlobalDataKeys, so a map filled
 * with either set reads the same.
 */
package com.galdalin.common.analytics.util;

public class AnalyticConstants {

    public static final String PLUGIN_VERSION="pluginVersion";
    public static final String PLUGIN_KEY="pluginKey";
    public static final String PLUGIN_LICENSE_TYPE = "pluginLicenseType";
    public static final String PLUGIN_LICENSE_SEN= "pluginLicenseSEN";
    public static final String PLUGIN_LICENSE_ERROR = "pluginLicenseError";
    /**
     * These license flag keys drop the pluginLicense prefix, so their strings, unlike the constant
     * names, do not mark them as plugin fields.
     */
    public static final String PLUGIN_LICENSE_IS_EVAL = "isEvaluation";
    public static final String PLUGIN_LICENSE_IS_MAINTENANCE_EXPIRED = "isMaintenanceExpired";
    public static final String PLUGIN_LICENSE_IS_SUBSCRIPTION = "isSubscription";
    public static final String PLUGIN_LICENSE_IS_UNLIMITED_EDITION = "isUnlimitedUsers";
    public static final String PLUGIN_LICENSE_IS_DATA_CENTER = "isDataCenter";
    public static final String PLUGIN_INFO_ERROR="pluginInfoError";
    public static final String PLUGIN_INFO_ERROR_DETAIL="pluginInfoErrorDetail";

    public static final String HOST_VERSION_KEY="hostVersion";
    public static final String HOST_SEN_KEY="hostSEN";
    public static final String HOST_LICENSE_LEVEL_KEY="hostLicenseLevel";
    public static final String HOST_MAX_USERS_KEY="hostMaxUsers";
    public static final String HOST_LICENSE_TYPE_KEY="hostLicenseType";
    public static final String HOST_SERVER_ID_KEY="hostServerId";
    public static final String HOST_IS_DATA_CENTER="hostIsDataCenter";
    public static final String HOST_IS_EVALUATION="hostIsEvaluation";
    public static final String HOST_EDITION = "hostEdition";
    public static final String HOST_INFO_ERROR="hostInfoError";
    public static final String HOST_INFO_ERROR_DETAIL="hostInfoErrorDetail";
    public static final String HOST_BASE_URL="baseUrl";

    /**
     * These names have the same values as AnalyticsHelper's APPLICATION_DEV_PROPERTIES and
     * APPLICATION_PROD_PROPERTIES, the classpath files that hold the Keen project settings.
     */
    public static final String ANALYTICS_PROJECT_DEV = "application-dev.properties";
    public static final String ANALYTICS_PROJECT_PROD = "application-prod.properties";

    /**
     * These three are plain text values rather than map keys.
     */
    public static final String INTERNAL_ERROR = "Internal error";
    public static final String NONE = "NONE";
    public static final String UNLICENSED = "UNLICENSED";
}
