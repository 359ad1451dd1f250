package host;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in of Atlassian's template renderer in Confluence, for running the plug-in without Confluence:
 * Velocity templates from the classpath, with {@code i18n} in the context.
 */
public class HostTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    public HostTemplateRenderer(I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
        // Only i18n is added here. Confluence's renderer also puts in the template context items
        // that plug-ins declare, and those items are missing here.
        velocityContext.put("i18n", i18n);
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine.getTemplate(name, "UTF-8").merge(velocityContext, writer);
    }
}
