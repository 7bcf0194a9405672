package standin.host.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import standin.host.Authenticator;
import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): the Jetty server on localhost with HTTP Basic log-in,
 * the plugin's REST packages (Jersey 1, Jackson 1), its servlets, the outside-server stand-ins and
 * a "/" page listing the web items the user may see.
 */
public class WebServer {
    private static final Logger log = LoggerFactory.getLogger(WebServer.class);

    private final HostContext ctx;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private final List<WebItem> webItems = new ArrayList<>();

    /** Binds localhost:port (0 = any free port) at once, so the base URL is known before start. */
    public WebServer(HostContext ctx, int port) throws Exception {
        this.ctx = ctx;
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        handler.setContextPath("/");
        server.setHandler(handler);
        handler.addFilter(new FilterHolder(new LogInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    public int port() {
        return connector.getLocalPort();
    }

    /** Mounts the descriptor's rest, servlet and web-item modules, the outside servers and "/". */
    public void mount(Container container, Map<String, HttpServlet> outsideServers) throws IOException {
        for (Element rest : ctx.modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
            config.getSingletons().add(new JacksonJsonProvider());
            for (Element pkg : HostContext.children(rest, "package")) {
                for (Class<?> resource : pathClasses(pkg.getTextContent().trim())) {
                    config.getSingletons().add(container.instantiate(resource));
                    log.info("Loaded module {} ({})", rest.getAttribute("key"), resource.getName());
                }
            }
            // Only the declared version is mapped here; the Atlassian REST module also serves each
            // API under "latest" in place of the version.
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            handler.addServlet(new ServletHolder(rest.getAttribute("key"), new ServletContainer(config)), path);
        }
        for (Element servletModule : ctx.modules("servlet")) {
            Class<?> cls = Container.load(servletModule.getAttribute("class"));
            ServletHolder holder = new ServletHolder(servletModule.getAttribute("key"),
                    (HttpServlet) container.instantiate(cls));
            for (Element param : HostContext.children(servletModule, "init-param")) {
                holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
            }
            holder.setInitOrder(1);
            for (Element pattern : HostContext.children(servletModule, "url-pattern")) {
                handler.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
            log.info("Loaded module {} ({})", servletModule.getAttribute("key"), cls.getName());
        }
        // Items are listed in descriptor order, ignoring their section and weight attributes,
        // which the plugin framework uses to place and sort web items.
        for (Element item : ctx.modules("web-item")) {
            webItems.add(new WebItem(item, container));
        }
        for (Map.Entry<String, HttpServlet> outside : outsideServers.entrySet()) {
            handler.addServlet(new ServletHolder(outside.getValue()), outside.getKey());
            log.info("Outside-server stand-in at {}", outside.getKey());
        }
        handler.addServlet(new ServletHolder("web-items", new WebItemsPage()), "");
    }

    public void start() throws Exception {
        server.start();
    }

    /** Stops the server and frees the port, also when it was bound but never started. */
    public void stop() throws Exception {
        server.stop();
        connector.close();
    }

    public void join() throws InterruptedException {
        server.join();
    }

    static String text(Element parent, String tag) {
        List<Element> found = HostContext.children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The @Path classes of a package and its subpackages, listed from the classpath folder or jar. */
    static List<Class<?>> pathClasses(String pkg) throws IOException {
        String folder = pkg.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> urls = WebServer.class.getClassLoader().getResources(folder);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                try (Stream<Path> files = Files.walk(Paths.get(url.toURI()))) {
                    Path root = Paths.get(url.toURI());
                    files.map(f -> root.relativize(f).toString().replace(File.separatorChar, '/'))
                            .forEach(f -> names.add(folder + "/" + f));
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            } else if ("jar".equals(url.getProtocol())) {
                URLConnection connection = url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(folder + "/")) {
                            names.add(name);
                        }
                    }
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> cls = Container.load(name.substring(0, name.length() - 6).replace('/', '.'));
                if (cls.isAnnotationPresent(javax.ws.rs.Path.class)) {
                    classes.add(cls);
                }
            }
        }
        return classes;
    }

    static Map<String, String> params(Element module) {
        Map<String, String> params = new HashMap<>();
        for (Element param : HostContext.children(module, "param")) {
            params.put(param.getAttribute("name"),
                    param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
        }
        return params;
    }

    /** A web item with its condition and context provider, created and initialised once. */
    private static class WebItem {
        final String key;
        final String label;
        final String link;
        final Condition condition;
        final ContextProvider contextProvider;

        WebItem(Element item, Container container) {
            key = item.getAttribute("key");
            // The label element's text is shown as it stands; the plugin framework instead looks
            // up the label's key attribute as an i18n key.
            String text = text(item, "label");
            label = text != null ? text : item.getAttribute("name");
            // The link text is written out unchanged, whereas the plugin framework renders it as a
            // Velocity template with the web context.
            link = text(item, "link");
            List<Element> conditions = HostContext.children(item, "condition");
            // Only the first condition element is used and its invert attribute is ignored, as are
            // nested conditions elements with AND or OR. The plugin framework applies all of
            // these.
            condition = conditions.isEmpty() ? null
                    : (Condition) container.instantiate(Container.load(conditions.get(0).getAttribute("class")));
            if (condition != null) {
                condition.init(params(conditions.get(0)));
            }
            List<Element> providers = HostContext.children(item, "context-provider");
            contextProvider = providers.isEmpty() ? null
                    : (ContextProvider) container.instantiate(Container.load(providers.get(0).getAttribute("class")));
            if (contextProvider != null) {
                contextProvider.init(params(providers.get(0)));
            }
            log.info("Loaded module {} ({})", key, condition == null ? "no condition" : condition.getClass().getName());
        }
    }

    /** "/": the web items the logged-in user may see, then the web resources they required. */
    private class WebItemsPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            PrintWriter out = resp.getWriter();
            String user = HostContext.remoteUser();
            out.println("<!DOCTYPE html><html><head><title>Stand-in " + ctx.product + "</title></head><body>");
            out.println("<h1>Stand-in " + esc(ctx.product) + ": " + esc(ctx.pluginKey) + " " + esc(ctx.pluginVersion) + "</h1>");
            out.println("<p>" + (user == null ? "Not logged in" : "Logged in as " + esc(user)) + "</p>");
            out.println("<ul>");
            for (WebItem item : webItems) {
                Map<String, Object> context = new HashMap<>();
                if (item.condition != null && !item.condition.shouldDisplay(context)) {
                    continue;
                }
                if (item.contextProvider != null) {
                    item.contextProvider.getContextMap(context);
                }
                out.println("<li><a href=\"" + esc(item.link) + "\">" + esc(item.label) + "</a></li>");
            }
            out.println("</ul>");
            out.println("<h2>Required web resources</h2><ul>");
            for (String resource : HostContext.requiredResources()) {
                out.println("<li>" + esc(resource) + "</li>");
            }
            out.println("</ul></body></html>");
        }
    }

    private static String esc(String text) {
        return StringEscapeUtils.escapeHtml4(text);
    }

    /** HTTP Basic log-in through the Authenticator; no credentials means anonymous. */
    private class LogInFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            String user = null;
            String header = req.getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] credentials = decode(header.substring(6).trim()).split(":", 2);
                Authenticator authenticator = ctx.get(Authenticator.class);
                if (credentials.length < 2 || authenticator == null
                        || !authenticator.authenticate(credentials[0], credentials[1])) {
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in " + ctx.product + "\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                user = credentials[0];
            }
            final String remoteUser = user;
            HttpServletRequest wrapped = new HttpServletRequestWrapper(req) {
                @Override
                public String getRemoteUser() {
                    return remoteUser;
                }
            };
            HostContext.setRemoteUser(remoteUser);
            HostContext.setRequest(wrapped);
            HostContext.requiredResources().clear();
            try {
                chain.doFilter(wrapped, resp);
            } finally {
                HostContext.setRemoteUser(null);
                HostContext.setRequest(null);
                HostContext.requiredResources().clear();
            }
        }

        private String decode(String base64) {
            try {
                return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        @Override
        public void destroy() {
        }
    }
}
