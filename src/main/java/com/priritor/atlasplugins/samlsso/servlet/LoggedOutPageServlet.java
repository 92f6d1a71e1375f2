package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.samlwrapper.api.LogoutPageMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The page shown after a logout, from the configured logged-out page template: a link to log in
 * again with single sign-on, a link to the password login page (the loginurl parameter, or the
 * host's login page when the configuration allows password logins), and the message of the
 * logoutPageMessageType and logoutPageMessage parameters.
 */
public class LoggedOutPageServlet extends BasicServlet {

    private static final long serialVersionUID = 1L;

    @Autowired
    public LoggedOutPageServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
        super(samlSsoService, renderer);
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        String loginUrl = req.getParameter(SamlSsoServlet.LOGINURL);
        // An explicit loginurl parameter takes precedence. The password login page is used only
        // when the parameter is absent and password logins are enabled.
        if (loginUrl == null && runningConfiguration.isNossoEnabled()) {
            loginUrl = samlSsoService.getRelativeNossoLoginPageUrl();
        }
        // only links within this application
        if (loginUrl != null && loginUrl.startsWith("/") && !loginUrl.startsWith("//")) {
            // A value like //host/x is refused because browsers read it as a link to another host.
            // A refused value leaves loginurl out of the template context.
            ctx.put(SamlSsoServlet.LOGINURL, loginUrl);
        }
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
        List<LogoutPageMessage> messages = new ArrayList<>();
        if (req.getParameter("logoutPageMessage") != null) {
            String type = req.getParameter("logoutPageMessageType");
            // Any type other than WARNING or ERROR, including a missing type, is shown as INFO.
            // The message text goes to the template as given.
            messages.add(new LogoutPageMessage(LogoutPageMessage.WARNING.equals(type) || LogoutPageMessage.ERROR.equals(type) ? type
                    : LogoutPageMessage.INFO, req.getParameter("logoutPageMessage")));
        }
        ctx.put("messages", messages);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write(renderer.renderFragment(runningConfiguration.getLoggedOutPageTemplate(), ctx));
    }
}
