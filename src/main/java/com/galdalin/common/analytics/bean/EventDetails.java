package com.galdalin.common.analytics.bean;

import java.util.Map;

/**
 * One analytics event of a batch: the collection it goes to and its data.
 */
public class EventDetails {

    private final String collectionName;
    private final Map<String, Object> eventData;

    public EventDetails(String collectionName, Map<String, Object> eventData) {
        this.collectionName = collectionName;
        this.eventData = eventData;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }
}
