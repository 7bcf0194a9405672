/*
 * Web condition that first requires a defined, valid UPM license and then returns
 * DelegationService.isActiveUserDelegate. The init parameters and the context map are unused.
 */
package com.norsabex.groupadmin.conditions;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.groupadmin.ao.DelegationService;

import java.util.Map;

/**
 * General condition that checks for the following
 * 1. Presence valid UPM license of this app
 * 2. User should be an active delegate
 */
public class ShouldShowCondition implements Condition {

    private final PluginLicenseManager pluginLicenseManager;
    private final DelegationService delegationService;

    public ShouldShowCondition(final PluginLicenseManager pluginLicenseManager, final DelegationService delegationService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.delegationService = delegationService;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {}

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // isDefined is checked before get, so an absent or invalid license returns false without
        // calling the delegation service. The delegate lookup runs only when a valid license is
        // present.
        if (pluginLicenseManager.getLicense().isDefined() &&
                pluginLicenseManager.getLicense().get().isValid()) {
            return delegationService.isActiveUserDelegate();
        }
        return false;
    }

}
