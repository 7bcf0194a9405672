/*
 * Lists the keys under which host and plugin details sit in the global data maps. AnalyticsHelper
 * reads the host license type through HOST_LICENSE_TYPE_KEY's string.
 */
package com.galdalin.common.analytics.core;

public enum GlobalDataKeys {

    PLUGIN_VERSION_KEY("pluginVersion"),
    PLUGIN_KEY_KEY("pluginKey"),
    PLUGIN_LICENSE_KEY("pluginLicense"),
    HOST_VERSION_KEY("hostVersion"),
    HOST_SEN_KEY("hostSEN"),
    HOST_LICENSE_LEVEL_KEY("hostLicenseLevel"),
    HOST_LICENSE_TYPE_KEY("hostLicenseType"),
    HOST_SERVER_ID_KEY("hostServerId"),
    HOST_BASE_URL("baseUrl");

    private final String value;

    private GlobalDataKeys(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
