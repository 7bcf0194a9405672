/*
 * Sends analytics events across the app's life cycle. An install event goes out when a plugin with
 * one of two app keys is enabled, further events when a license is added or updated, and an
 * uninstall event when the bean is destroyed. The enable and license handlers build the same
 * payload: a type attribute plus a nested config map of counts read from DelegationService and
 * DelGroupsAnalytics. The constructor joins the UPM license registry, afterPropertiesSet registers
 * with the event publisher, and destroy leaves both.
 */
package com.norsabex.groupadmin.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.galdalin.common.analytics.util.AnalyticEvent;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;
import com.norsabex.groupadmin.ao.DelegationGroup;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.product.ProductService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class DelGroupsListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final DelGroupsAnalytics delgroupsAnalytics;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final DelegationService delegationService;
    private final ProductService productService;

    private static final Logger logger = LoggerFactory.getLogger(DelGroupsListener.class);

    public DelGroupsListener(final EventPublisher eventPublisher,
                             final DelGroupsAnalytics delgroupsAnalytics,
                             final PluginLicenseEventRegistry pluginLicenseEventRegistry,
                             final DelegationService delegationService,
                             final ProductService productService) {
        this.eventPublisher = eventPublisher;
        this.delgroupsAnalytics = delgroupsAnalytics;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        // Registration with the license registry happens during construction, before
        // afterPropertiesSet registers with the event publisher.
        this.pluginLicenseEventRegistry.register(this);
        this.delegationService = delegationService;
        this.productService = productService;
    }

    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {

        final Plugin plugin = event.getPlugin();

        // PluginEnabledEvent fires for every plugin. Only a key equal to CONFLUENCE_PLUGIN_KEY or
        // JIRA_PLUGIN_KEY produces an install event; any other key is ignored.
        if (Constants.CONFLUENCE_PLUGIN_KEY.equals(plugin.getKey()) ||
                Constants.JIRA_PLUGIN_KEY.equals(plugin.getKey())) {
            final Map<String, Object> eventDataMap = new WeakHashMap<String, Object>();
            final Map<String, Object> configMap = new WeakHashMap<String, Object>();

            eventDataMap.put(AnalyticEvent.TYPE_ATTRIBUTE, EventType.INSTALL.toString());

            // Stays 0 when the service returns null, so the group total and the maximum owner
            // count both report 0 in that case. With three groups, TOTAL_DELEGATED_GROUPS is 3 and
            // the maximum comes from DelGroupsAnalytics.getMaxNoOfOwners.
            int maxNoOfOwners = 0;
            final List<DelegationGroup> groups = delegationService.getAllDelegatedGroupObjs();
            configMap.put(Constants.TOTAL_DELEGATED_GROUPS, groups != null ? groups.size() : 0);
            configMap.put(Constants.MAX_OWNER_GROUPS, delegationService.getMaxOwnerGroups());
            configMap.put(Constants.MAX_OWNER_USERS, delegationService.getMaxOwnerUsers());
            configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS, delegationService.getNoOfZeroOwnerGroups());
            if (groups != null) {
                maxNoOfOwners = delgroupsAnalytics.getMaxNoOfOwners(groups);

            }
            configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP, maxNoOfOwners);
            // The counts travel nested: eventDataMap holds the type string and, under CONFIG_LIST,
            // the whole configMap.
            eventDataMap.put(Constants.CONFIG_LIST, configMap);

            // Unlike the two license handlers, this method has no try block, so any exception from
            // the service or analytics calls propagates out of the handler.
            delgroupsAnalytics.postEventInfo(EventType.INSTALL, eventDataMap);
        }
    }

    @EventListener
    public void onPluginLicenseAddedEvent(final PluginLicenseAddedEvent pluginLicenseAddedEvent) {
        // Any failure while collecting counts, posting or sending the email is caught and logged
        // only at debug level, so the exception never leaves this handler.
        try {
            final Map<String, Object> eventDataMap = new WeakHashMap<String, Object>();
            final Map<String, Object> configMap = new WeakHashMap<String, Object>();

            eventDataMap.put(AnalyticEvent.TYPE_ATTRIBUTE, EventType.LICENSE_ADDED.toString());

            int maxNoOfOwners = 0;
            final List<DelegationGroup> groups = delegationService.getAllDelegatedGroupObjs();
            configMap.put(Constants.TOTAL_DELEGATED_GROUPS, groups != null ? groups.size() : 0);
            configMap.put(Constants.MAX_OWNER_GROUPS, delegationService.getMaxOwnerGroups());
            configMap.put(Constants.MAX_OWNER_USERS, delegationService.getMaxOwnerUsers());
            configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS, delegationService.getNoOfZeroOwnerGroups());
            if (groups != null) {
                maxNoOfOwners = delgroupsAnalytics.getMaxNoOfOwners(groups);

            }
            configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP, maxNoOfOwners);
            eventDataMap.put(Constants.CONFIG_LIST, configMap);

            delgroupsAnalytics.postEventInfo(EventType.LICENSE_ADDED, eventDataMap);
            // Runs only after postEventInfo returns normally; if posting throws, the welcome email
            // is skipped as well.
            productService.sendEmail("Welcome to Delegated Group Management app",
                    "Welcome to Delegated Group Management app");
        } catch (final Exception e) {
            logger.debug("Error while posting analytics data: ", e);
        }
    }

    @EventListener
    public void onPluginLicenseUpdatedEvent(final PluginLicenseUpdatedEvent pluginLicenseUpdatedEvent) {
        try {
            final Map<String, Object> eventDataMap = new WeakHashMap<String, Object>();
            final Map<String, Object> configMap = new WeakHashMap<String, Object>();

            eventDataMap.put(AnalyticEvent.TYPE_ATTRIBUTE, EventType.LICENSE_UPDATED.toString());

            int maxNoOfOwners = 0;
            final List<DelegationGroup> groups = delegationService.getAllDelegatedGroupObjs();
            configMap.put(Constants.TOTAL_DELEGATED_GROUPS, groups != null ? groups.size() : 0);
            configMap.put(Constants.MAX_OWNER_GROUPS, delegationService.getMaxOwnerGroups());
            configMap.put(Constants.MAX_OWNER_USERS, delegationService.getMaxOwnerUsers());
            configMap.put(Constants.NO_OF_ZERO_OWNER_GROUPS, delegationService.getNoOfZeroOwnerGroups());
            if (groups != null) {
                maxNoOfOwners = delgroupsAnalytics.getMaxNoOfOwners(groups);

            }
            configMap.put(Constants.MAX_NUMBER_OF_OWNERS_FOR_A_GROUP, maxNoOfOwners);
            eventDataMap.put(Constants.CONFIG_LIST, configMap);

            // Posts the same payload as on license added, tagged LICENSE_UPDATED, but sends no
            // email afterwards.
            delgroupsAnalytics.postEventInfo(EventType.LICENSE_UPDATED, eventDataMap);
        } catch (final Exception e) {
            logger.debug("Error while posting analytics data: ", e);
        }
    }

    /**
     * Posts the UNINSTALL event with no payload before unregistering. If that post throws, the two
     * unregister calls below it do not run.
     */
    public void destroy() throws Exception {

        delgroupsAnalytics.postEventInfo(EventType.UNINSTALL);

        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

}
