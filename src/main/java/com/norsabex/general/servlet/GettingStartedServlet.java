/*
 * Renders a getting-started page from a template with five regions (content, left, right, top and
 * bottom), each filled with an HTML fragment. For each region, fetchPanelHtml first sends a GET to
 * a URL built from the servlet's init parameters and uses the reply if it is non-empty. Otherwise
 * it joins the HTML of the web panels registered at that region's location with the plugin key
 * appended. init must run before doGet, because it sets the values that both the URL and the panel
 * locations depend on.
 */
package com.norsabex.general.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class GettingStartedServlet extends HttpServlet
{
    @ComponentImport
    private final WebInterfaceManager webInterfaceManager;
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final RequestFactory requestFactory;

    /**
     * These defaults are replaced in init by getInitParameter, which returns null for any
     * parameter that is not configured, so after init any of the three may be null.
     */
    private String pluginKey = "";
    private String pluginVersion = "";
    private String baseUrl = "";

    @Inject
    public GettingStartedServlet(WebInterfaceManager webInterfaceManager,
                                 TemplateRenderer templateRenderer,
                                 RequestFactory requestFactory)
    {
        this.webInterfaceManager = webInterfaceManager;
        this.templateRenderer = templateRenderer;
        this.requestFactory = requestFactory;
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        pluginKey = config.getInitParameter("pluginKey");
        pluginVersion = config.getInitParameter("version");
        baseUrl = config.getInitParameter("baseUrl");
    }

    @Override
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse resp)
            throws ServletException, IOException
    {
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("contentPanelHtml", fetchPanelHtml("norsabex.gettingStarted.contet"));
        context.put("leftPanelHtml", fetchPanelHtml("norsabex.gettingStarted.left"));
        context.put("rightPanelHtml", fetchPanelHtml("norsabex.gettingStarted.right"));
        context.put("topPanelHtml", fetchPanelHtml("norsabex.gettingStarted.top"));
        context.put("bottomPanelHtml", fetchPanelHtml("norsabex.gettingStarted.bottom"));
        // Rendering writes straight to the response writer, so nothing is written until all five
        // fragments have been fetched.
        templateRenderer.render("/communicator/templates/getting-started.vm", context, resp.getWriter());
    }

    private String fetchPanelHtml(String location)
    {
        StringBuffer html = new StringBuffer();
        // When the version or base URL is null, the remote fetch is skipped and only the local
        // panels are used.
        if (pluginVersion != null && baseUrl != null)
        {
            // The URL is plain concatenation with no separators: base B, key K and version V give
            // BKV, and the location is not part of it.
            Request request = requestFactory.createRequest(Request.MethodType.GET, baseUrl + pluginKey + pluginVersion);
            // Both timeouts are 1000 ms, which bounds how long each of the five fetches can block
            // before falling back.
            request.setSoTimeout(1000);
            request.setConnectionTimeout(1000);
            try
            {
                String content = request.execute();

                if (content != null && !content.isEmpty())
                {
                    return content;
                }
            }

            catch (ResponseException responseException)
            {
                // A failed request is only printed, and execution then falls through to the local
                // web panels.
                responseException.printStackTrace();
            }
        }
        // For location norsabex.gettingStarted.left and key K, the panels are looked up at
        // norsabex.gettingStarted.left.K. If no panels are registered there, the result is an
        // empty string.
        for (WebPanel webPanel : webInterfaceManager.getWebPanels(location + "." + pluginKey))
        {
            html.append(webPanel.getHtml(new HashMap<String, Object>()));
        }
        return html.toString();
    }
}
