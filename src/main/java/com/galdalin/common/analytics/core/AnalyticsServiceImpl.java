package com.galdalin.common.analytics.core;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.bean.GlobalEventData;
import com.galdalin.common.analytics.util.GaldalinKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Publishes through a new Keen client for each call, because AnalyticsClientCallback shuts the
 * client's executor down once the call is sent.
 */
public class AnalyticsServiceImpl implements AnalyticsService {

    /**
     * System property with the Keen API base URL; when it is not set the Keen client's own
     * default is used.
     */
    public static final String KEEN_BASE_URL_PROPERTY = "keen.base.url";

    private final KeenProject project;
    private final GlobalEventData globalEventData;

    public AnalyticsServiceImpl(String projectId, String writeKey, GlobalEventData globalEventData) {
        this.project = new KeenProject(projectId, writeKey, null);
        this.globalEventData = globalEventData;
    }

    @Override
    public void addEvent(String collectionName, Map<String, Object> eventDataMap) {
        KeenClient client = buildClient();
        client.addEventAsync(project, collectionName, eventDataMap, null,
                new AnalyticsClientCallback(eventDataMap, (ExecutorService) client.getPublishExecutor()));
    }

    @Override
    public void addEvents(Collection<EventDetails> eventDetailsList) {
        KeenClient client = buildClient();
        for (EventDetails eventDetails : eventDetailsList) {
            client.queueEvent(project, eventDetails.getCollectionName(), eventDetails.getEventData(), null, null);
        }
        client.sendQueuedEventsAsync(project,
                new AnalyticsClientCallback(null, (ExecutorService) client.getPublishExecutor()));
    }

    private KeenClient buildClient() {
        KeenClient client = new GaldalinKeenClientBuilder().build();
        String baseUrl = System.getProperty(KEEN_BASE_URL_PROPERTY);
        if (baseUrl != null) {
            client.setBaseUrl(baseUrl);
        }
        // Keen merges these into every event; the event's own entries win.
        client.setGlobalProperties(globalEventData.toMap());
        return client;
    }
}
