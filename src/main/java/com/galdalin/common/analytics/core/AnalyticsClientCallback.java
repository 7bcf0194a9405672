/*
 * Logs the outcome of a Keen event post. On success or on failure it logs a debug line and
 * force-stops the executor it was given, so each instance is tied to one executor that serves a
 * single send.
 */
package com.galdalin.common.analytics.core;

import io.keen.client.java.KeenCallback;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsClientCallback implements KeenCallback {


    private final Logger log = LoggerFactory.getLogger(AnalyticsClientCallback.class);

    Map<String, Object> data;
    ExecutorService executor;

    public AnalyticsClientCallback(Map<String, Object> data, ExecutorService executor) {
        this.data = data;
        this.executor = executor;
    }

    public AnalyticsClientCallback(){

    }

    @Override
    public void onSuccess() {
        log.debug("Successfully inserted Keen record.");
        // shutdownNow interrupts any running task and drops queued ones, so the executor cannot
        // run further work after the first callback.
        executor.shutdownNow();
    }

    @Override
    public void onFailure(Exception e) {
        log.debug("Failed adding Keen record.");
        executor.shutdownNow();
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }


}
