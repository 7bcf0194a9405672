package com.atlassian.soy.renderer;

import java.util.Map;

/** Stand-in for the host's Soy renderer API (Jira/Confluence provide the real one). */
public interface SoyTemplateRenderer {
    /** Renders templateName from the soy resources of the web resource "pluginKey:moduleKey". */
    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data)
            throws SoyException;
}
