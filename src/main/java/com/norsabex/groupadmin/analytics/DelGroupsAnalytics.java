/*
 * Declares posting of analytics events, with or without extra data, and an owner maximum over a
 * list of delegation groups.
 */
package com.norsabex.groupadmin.analytics;

import com.norsabex.groupadmin.ao.DelegationGroup;

import java.util.List;
import java.util.Map;

public interface DelGroupsAnalytics
{
    void postEventInfo(EventType eventType);

    void postEventInfo(EventType eventType, Map<String, Object> eventDataMap);

    int getMaxNoOfOwners(List<DelegationGroup> delegationGroupList);
}
