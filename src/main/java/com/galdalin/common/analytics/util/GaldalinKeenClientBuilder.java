/*
 * Configures the Keen client builder so built clients default to Jackson for JSON. They also
 * publish on a single background thread, which runs publish tasks one at a time in submission
 * order.
 */
package com.galdalin.common.analytics.util;

import io.keen.client.java.JacksonJsonHandler;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenJsonHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GaldalinKeenClientBuilder extends KeenClient.Builder {

    @Override
    protected KeenJsonHandler getDefaultJsonHandler() {
        return new JacksonJsonHandler();
    }

    @Override
    protected Executor getDefaultPublishExecutor() throws Exception {
        return Executors.newSingleThreadExecutor();
    }
}
