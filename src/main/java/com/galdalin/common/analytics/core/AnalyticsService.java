package com.galdalin.common.analytics.core;

import com.galdalin.common.analytics.bean.EventDetails;

import java.util.Collection;
import java.util.Map;

/**
 * Publishes analytics events, each merged with the host and plugin data.
 */
public interface AnalyticsService {

    void addEvent(String collectionName, Map<String, Object> eventDataMap);

    void addEvents(Collection<EventDetails> eventDetailsList);
}
