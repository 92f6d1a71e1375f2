// Example host: the template renderer; it hands the add-on's Velocity templates (from the classpath) to Apache Velocity.
package examplehost;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public HostTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName)
                    .merge(new VelocityContext(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Rendering " + templateName + " failed: " + e.getMessage(), e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            engine.evaluate(new VelocityContext(context), writer, "fragment", fragment);
        } catch (RuntimeException e) {
            throw new RenderingException("Rendering a fragment failed: " + e.getMessage(), e);
        }
        return writer.toString();
    }
}
