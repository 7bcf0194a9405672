package com.galdalin.common.analytics.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Host and plugin data that every event carries beside its own data.
 */
public class GlobalEventData {

    private final Map<String, Object> hostData;
    private final Map<String, Object> pluginData;

    public GlobalEventData(Map<String, Object> hostData, Map<String, Object> pluginData) {
        this.hostData = hostData;
        this.pluginData = pluginData;
    }

    /**
     * Host entries first, then plugin entries, so a plugin entry wins over a host entry of the
     * same name.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<String, Object>(hostData);
        data.putAll(pluginData);
        return data;
    }
}
