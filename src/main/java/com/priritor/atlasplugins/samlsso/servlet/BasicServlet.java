package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Base servlet that sends both GET and POST to processRequest and provides shared error page
 * helpers.
 */
public abstract class BasicServlet extends HttpServlet {
    protected final SamlSsoService samlSsoService;
    protected final RunningConfiguration runningConfiguration;
    protected final TemplateRenderer renderer;

    private static final long serialVersionUID = 5671437898336110647L;

    /**
     * Constructor for the basic servlet.
     * @param samlSsoService The SSO component
     * @param renderer The template renderer
     */
    public BasicServlet(final SamlSsoService samlSsoService, final TemplateRenderer renderer ) {
        this.samlSsoService =samlSsoService;
        // The running configuration is read once here, so subclasses keep the instance obtained at
        // construction.
        this.runningConfiguration = samlSsoService.getRunningConfiguration();
        this.renderer=renderer;
    }

    /**
     * Processes the incoming request
     * @param req The request
     * @param resp The response
     * @throws ServletException If handling the request fails
     * @throws IOException If handling the request fails
     */
    public abstract void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException;

    protected void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message) throws IOException{
        sendGeneralError(response, statusCode, message, null);
    }

    protected void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message, final Throwable throwable) throws IOException{
        // Content type and status must be set before getWriter() is called, or the charset no
        // longer applies to the writer.
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(statusCode);

        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("message", message);
        // The stack trace is put in the template context only when a throwable is given.
        if (throwable != null) {
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
        }
        renderer.render("web/generalError/generalError.vm", ctx, response.getWriter());
    }

    /**
     * Helper to send an error to the user
     * @param resp The response
     * @param userid The userid that is logged in
     * @param message The message
     * @param t A throwable that occurred
     * @throws IOException On failure to send the error
     */
    protected void sendError(final HttpServletResponse resp, final String userid, final String message, final Throwable t) throws IOException {
        ServletUtil.sendErrorHelper(resp, userid, message, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), t, runningConfiguration.getErrorPageTemplate(), renderer);
    }

    /**
     * Helper to send an error to the user that names the tracker, without a stack trace
     * @param resp The response
     * @param userid The userid that is logged in
     * @param message The message
     * @param tracker The tracker of the login attempt
     * @throws IOException On failure to send the error
     */
    protected void sendErrorWithTracker(final HttpServletResponse resp, final String userid, final String message, final SAMLAuthenticationTracker tracker) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
        ctx.put("userid", userid);
        ctx.put("message", message);
        ctx.put("tracker", tracker.getTrackerId());
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write(renderer.renderFragment(runningConfiguration.getErrorPageTemplate(), ctx));
    }

    /**
     * Helper to send an error to the user
     * @param resp The response
     * @param message The message
     * @throws IOException On failure to send the error
     */
    protected void sendServiceDeskError(final HttpServletResponse resp, final String message) throws IOException {
        final String fragment = runningConfiguration.getServiceDeskErrorPageTemplate();
        Map<String, Object> ctx = new HashMap<>();
        // The login link carries "?nosso" so the service desk login page is reached without
        // starting SSO again.
        ctx.put("loginurl", samlSsoService.getRelativeBaseUrl() + "/servicedesk/customer/user/login?nosso");
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
        ctx.put("message", message);
        // The fragment is rendered to a String first and only then written to the response.
        resp.setContentType("text/html;charset=utf-8");
        String result = renderer.renderFragment(fragment, ctx);
        resp.getWriter().write(result);
    }

    protected void doGet( final HttpServletRequest req, final HttpServletResponse resp ) throws ServletException, IOException {
        processRequest(req, resp);
    }

    protected void doPost( final HttpServletRequest req, final HttpServletResponse resp ) throws ServletException, IOException {
        processRequest(req, resp);
    }
}
