package standin.host;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Stand-in host (not Jira or Confluence): the state that the host's services share. Services are
 * registered by the type the plugin asks for, and the plugin's components are created from them.
 */
public class HostContext {
    /** "jira" or "confluence". */
    public final String product;
    /** Where the host keeps its database, plugin settings, outbox and analytics files. */
    public final File dataDir;
    /** The root element of the plugin's atlassian-plugin.xml. */
    public final Element descriptor;
    public final String pluginKey;
    public final String pluginVersion;
    /** http://localhost:port, known once the server has started. */
    public String baseUrl;

    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    private static final ThreadLocal<String> REMOTE_USER = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> REQUIRED = ThreadLocal.withInitial(ArrayList::new);

    public HostContext(String product, File dataDir, Element descriptor) {
        this.product = product;
        this.dataDir = dataDir;
        this.descriptor = descriptor;
        this.pluginKey = descriptor.getAttribute("key");
        this.pluginVersion = ((Element) descriptor.getElementsByTagName("version").item(0)).getTextContent().trim();
    }

    public boolean isJira() {
        return "jira".equals(product);
    }

    /** Registers a service under a type; a later registration of the same type replaces it. */
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The service registered under the type, or one registered under a subtype, or null. */
    public <T> T get(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            for (Object candidate : services.values()) {
                if (type.isInstance(candidate)) {
                    service = candidate;
                    break;
                }
            }
        }
        return type.cast(service);
    }

    public List<Object> services() {
        return new ArrayList<>(services.values());
    }

    /** The name of the user logged in on this thread's request, or null. */
    public static String remoteUser() {
        return REMOTE_USER.get();
    }

    public static void setRemoteUser(String userName) {
        REMOTE_USER.set(userName);
    }

    /** The HTTP request this thread serves, or null. */
    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /** Web resources and contexts required on this thread since the last clear, in order. */
    public static List<String> requiredResources() {
        return REQUIRED.get();
    }

    /** The descriptor's module elements with this tag, less those for the other product. */
    public List<Element> modules(String tag) {
        List<Element> modules = new ArrayList<>();
        for (Element module : children(descriptor, tag)) {
            String application = module.getAttribute("application");
            if (application.isEmpty() || application.equals(product)) {
                modules.add(module);
            }
        }
        return modules;
    }

    /** The child elements of parent with this tag, in document order. */
    public static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
