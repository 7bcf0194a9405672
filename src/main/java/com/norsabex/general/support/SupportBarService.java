/*
 * Renders the support-bar template into an in-memory string, so callers get finished HTML instead
 * of writing to a response stream.
 */
package com.norsabex.general.support;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Renders the support bar shown at the top of the admin pages.
 */
public class SupportBarService
{
    private final TemplateRenderer templateRenderer;

    public SupportBarService(TemplateRenderer templateRenderer)
    {
        this.templateRenderer = templateRenderer;
    }

    public String getHtml() throws IOException
    {
        StringWriter html = new StringWriter();
        // An empty context map is passed, so this class gives the template no values; rendering
        // errors propagate as the declared IOException.
        templateRenderer.render("/templates/support-bar.vm", new HashMap<String, Object>(), html);
        return html.toString();
    }
}
