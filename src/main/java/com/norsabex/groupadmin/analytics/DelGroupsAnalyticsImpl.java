/*
 * Posts analytics events only when the general statistics setting is on, except that
 * GENERAL_CONFIG events sent through the two-argument form go out even when it is off. The host
 * license information is wrapped once at construction, combining the UPM host information with the
 * SAL license handler. A new DelGroupsAnalyticsHelper is built for every event sent, so host and
 * plugin details are read again from ProductService each time. The two protected factory methods
 * let a subclass replace how these objects are created.
 */
package com.norsabex.groupadmin.analytics;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.product.ProductService;
import com.norsabex.groupadmin.services.GeneralConfigService;

import java.util.List;
import java.util.Map;

public class DelGroupsAnalyticsImpl implements DelGroupsAnalytics
{
    protected PluginLicenseManager licenseManager;
    private final HostLicenseInformation hostLicenseInformation;
    private final GeneralConfigService generalConfigService;
    private final ProductService productService;

    public DelGroupsAnalyticsImpl(PluginLicenseManager licenseManager,
                         com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                         LicenseHandler licenseHandler,
                         GeneralConfigService generalConfigService,
                         ProductService productService)
    {
        this.licenseManager = licenseManager;
        // This is called from the constructor, so an override of getHostLicenseInformation runs
        // before the subclass's own fields are set.
        this.hostLicenseInformation = getHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        this.generalConfigService = generalConfigService;
        this.productService = productService;
    }

    public void postEventInfo(EventType eventType){
        // The setting is compared to on with equals; any other value, including a differently
        // cased one, drops the event silently.
        if(generalConfigService.getSendStatisticsSetting().equals(Constants.CAPTURE_ANALYTICS_ON)) {
            DelGroupsAnalyticsHelper helper = getHelper(licenseManager, hostLicenseInformation, productService);
            helper.postEventInfo(eventType);
        }

    }

    protected HostLicenseInformation getHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                                               LicenseHandler licenseHandler){
        return new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
    }

    protected DelGroupsAnalyticsHelper getHelper(PluginLicenseManager licenseManager,
                                                 HostLicenseInformation hostLicenseInformation,
                                                 ProductService productService){
        return new DelGroupsAnalyticsHelper(licenseManager, hostLicenseInformation, productService);
    }

    public void postEventInfo(EventType eventType, Map<String, Object> eventDataMap){
        if(generalConfigService.getSendStatisticsSetting().equals(Constants.CAPTURE_ANALYTICS_ON)) {
            DelGroupsAnalyticsHelper helper = getHelper(licenseManager, hostLicenseInformation, productService);
            helper.postEvent(eventType, eventDataMap);
        }else if(eventType.equals(EventType.GENERAL_CONFIG)){
            DelGroupsAnalyticsHelper helper = getHelper(licenseManager, hostLicenseInformation, productService);
            helper.postEvent(eventType, eventDataMap);
        }
    }

    @Override
    public int getMaxNoOfOwners(List<DelegationGroup> delegationGroupList)
    {
        // Delegates to ProductService and does not depend on the statistics setting.
        return productService.getMaxNoOfOwners(delegationGroupList);
    }
}
