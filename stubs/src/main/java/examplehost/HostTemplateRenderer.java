// Example host: the template renderer; it hands the add-on's Velocity templates (from the classpath) to Apache Velocity,
// with what the host gives every template: $webResourceManager (requiring one of the add-on's web resources writes
// a script tag for each of its download resources, which ExampleHost serves) and the #disable_html_escaping() macro
// (Velocity does not escape here).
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
import java.util.Collections;
import java.util.Map;

public class HostTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    /** The add-on's web resources: complete module key to its download resources (name to classpath location). */
    private final Map<String, Map<String, String>> webResources;

    public HostTemplateRenderer(Map<String, Map<String, String>> webResources) {
        this.webResources = webResources;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
        engine.evaluate(new VelocityContext(), new StringWriter(), "host-macros", "#macro(disable_html_escaping)#end");
    }

    /** Where the host serves a download resource of a web resource module. */
    static String downloadPath(String moduleKey, String name) {
        return "/download/resources/" + moduleKey + "/" + name;
    }

    /** The page's web resources; a module unknown to the host adds nothing. */
    public class WebResources {
        /**
         * Returns the tags, so the call prints them where it stands; the real requireResource
         * returns nothing and the host writes the tags elsewhere.
         */
        public String requireResource(String moduleKey) {
            StringBuilder tags = new StringBuilder();
            webResources.getOrDefault(moduleKey, Collections.emptyMap()).keySet().forEach(name ->
                    tags.append("<script src=\"").append(downloadPath(moduleKey, name)).append("\"></script>"));
            return tags.toString();
        }
    }

    private VelocityContext hostContext(Map<String, Object> context) {
        VelocityContext host = new VelocityContext();
        host.put("webResourceManager", new WebResources());
        return new VelocityContext(context, host);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            engine.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName)
                    .merge(hostContext(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException("Rendering " + templateName + " failed: " + e.getMessage(), e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            engine.evaluate(hostContext(context), writer, "fragment", fragment);
        } catch (RuntimeException e) {
            throw new RenderingException("Rendering a fragment failed: " + e.getMessage(), e);
        }
        return writer.toString();
    }
}
