package standin.host.web;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): registers the web services (template renderers, page
 * builder, web panels, HTTP requests, HTTP context) and gives the outside-server stand-ins.
 */
public final class WebServices {
    private WebServices() {
    }

    public static void register(HostContext ctx) {
        VelocityRenderer velocity = new VelocityRenderer();
        ctx.register(TemplateRenderer.class, velocity);
        ctx.register(SoyTemplateRenderer.class, new SoyRenderer(ctx));
        ctx.register(WebInterfaceManager.class, new WebPanels(ctx, velocity));
        ctx.register(RequestFactory.class, new HttpRequests());
        ctx.register(HttpContext.class, HostContext::request);
        // These resources only add each module key or context name to the host's shared list,
        // while the real page builder resolves their dependencies and writes the resulting tags
        // into the page.
        RequiredResources required = new RequiredResources() {
            @Override
            public RequiredResources requireWebResource(String moduleCompleteKey) {
                HostContext.requiredResources().add(moduleCompleteKey);
                return this;
            }

            @Override
            public RequiredResources requireContext(String context) {
                HostContext.requiredResources().add(context);
                return this;
            }
        };
        ctx.register(PageBuilderService.class, () -> () -> required);
    }

    /** Path spec to servlet, mounted by the host on its Jetty. */
    public static Map<String, HttpServlet> outsideServers(HostContext ctx) {
        Map<String, HttpServlet> servers = new LinkedHashMap<>();
        servers.put("/standin/keen/*", new KeenServlet(new File(ctx.dataDir, "keen-events.jsonl")));
        servers.put("/standin/answers/*", new AnswersServlet());
        servers.put("/standin/getting-started/*", new GettingStartedContentServlet());
        return servers;
    }
}
