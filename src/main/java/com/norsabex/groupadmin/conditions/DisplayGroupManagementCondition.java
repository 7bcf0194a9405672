/*
 * Decides whether a web item is displayed using only the app's UPM license and plugin key; the
 * context map and the init parameters are ignored.
 */
package com.norsabex.groupadmin.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

/**
 * Administration condition that checks for the presence valid UPM license of this app in Confluence
 */
public class DisplayGroupManagementCondition implements Condition {
    private final PluginLicenseManager pluginLicenseManager;

    public DisplayGroupManagementCondition(final PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // Returns true only when all three hold: a license is present, that license is valid, and
        // the plugin key contains "confluence". An absent license stops the check before get() is
        // called, so it yields false rather than an exception.
        if (pluginLicenseManager.getLicense().isDefined() &&
                pluginLicenseManager.getLicense().get().isValid()
                && pluginLicenseManager.getPluginKey().contains("confluence")) {
            return true;
        } else {
            return false;
        }
    }
}
