/*
 * Context provider used only for its side effect. Each time a context is requested, it asks the
 * page builder to include the app's delegated-groups web resource, then returns the given context
 * unchanged.
 */
package com.norsabex.groupadmin.contextprovider;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;

public class JSContextProvider implements ContextProvider {

    private final PageBuilderService pageBuilderService;
    private PluginLicenseManager pluginLicenseManager;

    public JSContextProvider(final PageBuilderService pageBuilderService,
            final PluginLicenseManager pluginLicenseManager) {
        this.pageBuilderService = pageBuilderService;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(final Map<String, Object> context) {
        // The full module key is the plugin key, a colon, then the resource key, so the resource
        // follows whatever key UPM reports for this plugin.
        pageBuilderService.assembler().resources()
                .requireWebResource(pluginLicenseManager.getPluginKey() + ":norsabex-delegated-groups-users");
        return context;
    }
}
