package com.atlassian.plugin.web;

import java.util.List;

import com.atlassian.plugin.web.model.WebPanel;

/** Stand-in for the host's plugin framework web API (Jira/Confluence provide the real one). */
public interface WebInterfaceManager {
    /** The web panels at the location, in weight order. */
    List<WebPanel> getWebPanels(String location);
}
