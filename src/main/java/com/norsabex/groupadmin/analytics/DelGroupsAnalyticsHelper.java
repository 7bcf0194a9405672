/*
 * Binds a shared analytics base class to this plugin's EventType. The constructor collects host
 * and plugin information through ProductService and passes it, with this class's class loader, to
 * the base. Both posting methods end in the base's postAnalyticsEvent, using the event's
 * lower-case name.
 */
package com.norsabex.groupadmin.analytics;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.galdalin.common.analytics.util.AnalyticsHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.norsabex.groupadmin.product.ProductService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelGroupsAnalyticsHelper extends AnalyticsHelper
{
    protected static final Logger log = LoggerFactory.getLogger(DelGroupsAnalyticsHelper.class);

    public DelGroupsAnalyticsHelper(PluginLicenseManager licenseManager,
                                      HostLicenseInformation hostLicenseInformation,
                                      ProductService productService)
    {
        super(productService.getHostInfo(hostLicenseInformation), productService.getPluginInfo(licenseManager), DelGroupsAnalyticsHelper.class.getClassLoader());
    }

    public void postEvent(EventType eventType, Map<String, Object> eventDataMap){

        log.debug("Event Map : "+eventDataMap);
        super.postAnalyticsEvent(eventType.toString(), eventDataMap);
    }

    public void postEventInfo(EventType eventType){
        Map<String,Object> eventDataMap = new HashMap<>();
        // The one-argument form sends a new map whose only entry is the type attribute, set to the
        // same name as the event, e.g. install for INSTALL.
        eventDataMap.put(AnalyticEvent.TYPE_ATTRIBUTE,eventType.toString());
        postEvent(eventType, eventDataMap);
    }
}
