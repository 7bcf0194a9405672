package standin.host.web;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.templaterenderer.TemplateRenderer;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): the descriptor's web panels. A panel's view resource is
 * a Velocity template from the classpath (type "velocity") or the resource's own text (type "static").
 */
public class WebPanels implements WebInterfaceManager {
    /** The weight of a panel that names none, as in the plugin framework. */
    private static final int DEFAULT_WEIGHT = 1000;

    private final HostContext ctx;
    private final TemplateRenderer velocity;

    public WebPanels(HostContext ctx, TemplateRenderer velocity) {
        this.ctx = ctx;
        this.velocity = velocity;
    }

    @Override
    public List<WebPanel> getWebPanels(String location) {
        List<Element> modules = new ArrayList<>();
        for (Element module : ctx.modules("web-panel")) {
            if (location.equals(module.getAttribute("location"))) {
                modules.add(module);
            }
        }
        modules.sort(Comparator.comparingInt(WebPanels::weight));
        List<WebPanel> panels = new ArrayList<>();
        for (Element module : modules) {
            Element view = view(module);
            panels.add(context -> html(module, view, context));
        }
        return panels;
    }

    private String html(Element module, Element view, Map<String, Object> context) {
        if (view == null) {
            return "";
        }
        if ("static".equals(view.getAttribute("type"))) {
            return view.getTextContent();
        }
        // Only static and velocity views render here and any other type throws, while the plugin
        // framework also uses renderers that plugins register as web-panel-renderer modules.
        if (!"velocity".equals(view.getAttribute("type"))) {
            throw new IllegalStateException("Web panel " + module.getAttribute("key") + ": no renderer for " + view.getAttribute("type"));
        }
        try {
            StringWriter html = new StringWriter();
            velocity.render(view.getAttribute("location"), context, html);
            return html.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Web panel " + module.getAttribute("key") + " failed", e);
        }
    }

    private static int weight(Element module) {
        String weight = module.getAttribute("weight");
        return weight.isEmpty() ? DEFAULT_WEIGHT : Integer.parseInt(weight.trim());
    }

    private static Element view(Element module) {
        for (Element resource : HostContext.children(module, "resource")) {
            if ("view".equals(resource.getAttribute("name"))) {
                return resource;
            }
        }
        return null;
    }
}
