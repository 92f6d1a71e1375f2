package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The page shown to a logged-in user who opens the login page while the login form is prevented,
 * from the configured logged-in page template: links to the application and to the logout.
 */
public class LoggedInPageServlet extends BasicServlet {

    private static final long serialVersionUID = 1L;

    @Autowired
    public LoggedInPageServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
        super(samlSsoService, renderer);
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        // Both links are relative to this application's base URL. The trailing slash makes baseurl
        // point at the application root.
        ctx.put("baseurl", samlSsoService.getRelativeBaseUrl() + "/");
        ctx.put("logouturl", samlSsoService.getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout");
        // no-store and must-revalidate keep this page out of browser and proxy caches.
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write(renderer.renderFragment(runningConfiguration.getLoggedInPageTemplate(), ctx));
    }
}
