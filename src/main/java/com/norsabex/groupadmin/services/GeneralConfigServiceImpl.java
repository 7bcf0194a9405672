/*
 * Stores the send-statistics choice as a global plugin setting under one fixed key, the same key
 * that GeneralConfigurationServlet writes and reads.
 */
package com.norsabex.groupadmin.services;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norsabex.groupadmin.Constants;

public class GeneralConfigServiceImpl implements GeneralConfigService
{
    private final PluginSettingsFactory pluginSettingsFactory;

    public GeneralConfigServiceImpl (PluginSettingsFactory pluginSettingsFactory){
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public String getSendStatisticsSetting()
    {
        String setting = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.analytics");
        // A setting that was never saved reads as Constants.CAPTURE_ANALYTICS_ON, so statistics
        // default to on.
        if(setting==null) {
            setting = Constants.CAPTURE_ANALYTICS_ON;
        }
        return setting;
    }

    @Override
    public void saveSendStatisticsSetting(String sendStatistics)
    {
        // Stores the value as given, including null.
        pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.analytics", sendStatistics);
    }

}
