/*
 * Base class for the OAuth servlets that turns a status code, a success flag and a message into a
 * rendered Velocity page. The template text is read from the classpath once, at construction, and
 * is rendered on each call with a context holding only message and success.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractOAuthServlet extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthServlet.class);

    private final TemplateRenderer templateRenderer;
    private final String loadedTemplate;

    AbstractOAuthServlet(@ComponentImport TemplateRenderer templateRenderer, String pathToVelocityTemplate)
    {
        this.templateRenderer = templateRenderer;
        // Stores the template's text, not its path, so renderFragment below receives the template
        // source directly.
        this.loadedTemplate = Utils.readFromClasspath(pathToVelocityTemplate);
    }

    protected void renderErrorPage(int status, String message, HttpServletResponse servletResponse)
    {
        // An error page differs from a success page only in success being false, and the status
        // code is passed through unchanged.
        renderPage(status, false, message, servletResponse);
    }

    protected void renderPage(int status, boolean success, String message, HttpServletResponse servletResponse)
    {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("message", message);
        ctx.put("success", success);

        String responseData = templateRenderer.renderFragment(loadedTemplate, ctx);

        // The status is set before the body is written, because once the response is committed its
        // status can no longer change.
        servletResponse.setStatus(status);
        try {
            servletResponse.getWriter().write(responseData);
        } catch (IOException e) {
            logger.error("IOException getting writer for the ServletResponse!", e);
        }
    }
}
