package standin.host.web;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SanitizedContent.ContentKind;
import com.google.template.soy.data.SoyValue;
import com.google.template.soy.data.UnsafeSanitizedContentOrdainer;
import com.google.template.soy.shared.restricted.SoyJavaFunction;
import com.google.template.soy.tofu.SoyTofu;

import standin.host.HostContext;

/**
 * Stand-in host (not Jira or Confluence): renders Closure Templates (Soy) with Tofu. The templates
 * are the soy resources of the descriptor's web-resource named by "pluginKey:webResourceKey",
 * compiled once per web resource.
 */
public class SoyRenderer implements SoyTemplateRenderer {
    private final HostContext ctx;
    private final Map<String, SoyTofu> compiled = new HashMap<>();

    public SoyRenderer(HostContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            tofu(completeModuleKey).newRenderer(templateName).setData(data).renderHtml(appendable);
        } catch (RuntimeException e) {
            throw new SoyException("Could not render " + templateName + " of " + completeModuleKey + ": " + e.getMessage(), e);
        }
    }

    private synchronized SoyTofu tofu(String completeModuleKey) {
        SoyTofu tofu = compiled.get(completeModuleKey);
        if (tofu == null) {
            // Only this web resource's own soy files and the noAutoescape function are compiled
            // in, whereas the hosts' renderer also brings in the soy functions of installed
            // plugins, such as getText.
            SoyFileSet.Builder files = SoyFileSet.builder().addSoyFunction(new NoAutoescape());
            for (Element module : ctx.modules("web-resource")) {
                if (completeModuleKey.equals(ctx.pluginKey + ":" + module.getAttribute("key"))) {
                    for (Element resource : resources(module)) {
                        URL url = getClass().getResource(resource.getAttribute("location"));
                        if (url == null) {
                            throw new IllegalStateException("No soy file " + resource.getAttribute("location"));
                        }
                        files.add(url, resource.getAttribute("location"));
                    }
                    tofu = files.build().compileToTofu();
                }
            }
            if (tofu == null) {
                throw new IllegalStateException("No web resource " + completeModuleKey);
            }
            compiled.put(completeModuleKey, tofu);
        }
        return tofu;
    }

    private static List<Element> resources(Element module) {
        List<Element> soy = new ArrayList<>();
        for (Element resource : HostContext.children(module, "resource")) {
            if ("soy".equals(resource.getAttribute("type"))) {
                soy.add(resource);
            }
        }
        return soy;
    }

    /**
     * noAutoescape(x) prints x as HTML without escaping, in the place of the |noAutoescape directive
     * that this Soy version no longer has. Only for HTML the plugin built itself, e.g. the support bar.
     */
    static class NoAutoescape implements SoyJavaFunction {
        @Override
        public String getName() {
            return "noAutoescape";
        }

        @Override
        public Set<Integer> getValidArgsSizes() {
            return Collections.singleton(1);
        }

        @Override
        public SoyValue computeForJava(List<SoyValue> args) {
            SoyValue value = args.get(0);
            return value == null || !value.coerceToBoolean() ? value
                    : UnsafeSanitizedContentOrdainer.ordainAsSafe(value.coerceToString(), ContentKind.HTML);
        }
    }
}
