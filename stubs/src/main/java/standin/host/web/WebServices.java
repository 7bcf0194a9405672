package standin.host.web;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): registers the web services (template renderers, page
 * builder, web panels, HTTP requests, HTTP context) and gives the outside-server stand-ins.
 */
public final class WebServices {
    private WebServices() {
    }

    public static void register(HostContext ctx) {
    }

    /** Path spec (e.g. "/standin/keen/*") to servlet, mounted by the host on its Jetty. */
    public static Map<String, HttpServlet> outsideServers(HostContext ctx) {
        return new LinkedHashMap<>();
    }
}
