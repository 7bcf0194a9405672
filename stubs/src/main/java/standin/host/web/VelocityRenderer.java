package standin.host.web;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * Stand-in host (not Jira or Confluence): renders Velocity 1.7 templates from the classpath, named
 * like "/templates/getStarted.vm".
 */
public class VelocityRenderer implements TemplateRenderer {
    private final VelocityEngine engine;

    public VelocityRenderer() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
        properties.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        properties.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        engine = new VelocityEngine(properties);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Template template = engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName);
        // Merges only the caller's map, while the Atlassian Velocity renderer also adds its own
        // default context entries to each template.
        template.merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
