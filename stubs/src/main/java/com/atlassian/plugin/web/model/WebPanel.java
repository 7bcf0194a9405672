package com.atlassian.plugin.web.model;

import java.util.Map;

/** Stand-in for the host's plugin framework web API (Jira/Confluence provide the real one): a web panel. */
public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
