/*
 * Serves GET requests for a configuration front-end page, using the last segment of the servlet
 * path as the page key for every later lookup. The configuration service first turns that key into
 * a read-privilege predicate and a web-sudo decision. A user who fails the predicate is sent
 * either to the login page or to a 403 page. For an allowed request, data from the application,
 * plugin, user and analytics providers is serialized into a map of meta tags, which the
 * configuration service may adjust before the map is rendered through the reconfigure-admin.vm
 * template. Every failure path, including a failed redirect or render, ends in sendGeneralError,
 * which renders a separate error template with a status code.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.UserInformationProvider;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the reconfigure frontend
 */
@Named
public class AdminServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(AdminServlet.class);

    /* Main objects */
    private final UserManager userManager;
    /**
     * Builds login URLs that lead back to the current request; only redirectToLogin uses it.
     */
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final XsrfTokenAccessor xsrfTokenAccessor;
    /* Plugin services */
    private final ConfigurationService<?> configurationService;
    private final ApplicationInformationProvider applicationInformationProvider;
    private final UserInformationProvider userInformationProvider;
    /**
     * Supplies the privilege factory that the configuration service turns into a predicate, and
     * enforces web sudo; both happen on each request in doGet.
     */
    private final PrivilegeChecker privilegeChecker;
    private final PluginInformationProvider pluginInformationProvider;
    /**
     * Source of the two fingerprint meta tags.
     */
    private final AnalyticsProvider analyticsProvider;

    /**
     * Constructor for AdminServlet
     *
     * @param userManager                userManager
     * @param loginUriProvider           loginUriProvider
     * @param renderer                   renderer
     * @param xsrfTokenAccessor          xsrfTokenAccessor
     * @param configurationService       configurationService
     * @param applicationInformationProvider        applicationInformationProvider
     * @param userInformationProvider    userInformationProvider
     * @param privilegeChecker           privilegeChecker
     * @param pluginInformationProvider  pluginInformationProvider
     * @param analyticsProvider          analyticsProvider
     */
    @Inject
    public AdminServlet(@ComponentImport final UserManager userManager,
                        @ComponentImport final LoginUriProvider loginUriProvider,
                        @ComponentImport final TemplateRenderer renderer,
                        @ComponentImport final XsrfTokenAccessor xsrfTokenAccessor,
                        final ConfigurationService<?> configurationService,
                        final ApplicationInformationProvider applicationInformationProvider,
                        final UserInformationProvider userInformationProvider,
                        final PrivilegeChecker privilegeChecker,
                        final PluginInformationProvider pluginInformationProvider,
                        final AnalyticsProvider analyticsProvider) {
        // The four @ComponentImport parameters are imported from the host application; the rest
        // are this plugin's own components.
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.configurationService = configurationService;
        this.applicationInformationProvider = applicationInformationProvider;
        this.userInformationProvider = userInformationProvider;
        this.privilegeChecker = privilegeChecker;
        this.pluginInformationProvider = pluginInformationProvider;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Serves the reconfigure frontend
     *
     * @param request HTTP GET request
     * @param response HTTP response
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        logger.debug("Starting to serve reconfigure front-end");
        // The no-cache header is added before any branch, so it applies to redirects, error pages
        // and the rendered page alike.
        response.addHeader("cache-control", Utils.CC_NO_CACHE_STRING);
        // Null when nobody is logged in; the null is still passed to the privilege predicate, the
        // web-sudo check and the user information provider.
        final UserProfile userProfile = userManager.getRemoteUser(request);

        final String servletPath = request.getServletPath();
        String uiPath = servletPath;
        logger.debug("getServletPath is {}", uiPath);
        // One trailing slash is dropped first so the key is not empty: "/plugins/servlet/abc/"
        // becomes "/plugins/servlet/abc" and then "abc".
        if (uiPath.endsWith("/")) {
            uiPath = uiPath.substring(0, uiPath.length() - 1);
        }
        // With no slash at all, lastIndexOf is -1 and the whole string is kept; a path of just "/"
        // yields an empty key.
        uiPath = uiPath.substring(uiPath.lastIndexOf('/') + 1);
        logger.debug("uiPath is {}", uiPath);

        // READ mode is requested because this servlet only displays pages; the predicate is built
        // from the checker's privilege factory for this page key.
        final Predicate<UserProfile> requiredPrivilege = configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath);
        logger.debug("requiredPrivilege for this page access is {}", requiredPrivilege);
        if(!requiredPrivilege.test(userProfile)) {
            // A failed check has three outcomes: no profile means a login redirect, a profile with
            // a non-empty username gets a 403 page, and a profile whose username is null or empty
            // is also sent to log in.
            logger.debug("requiredPrivilege not given");
            if(userProfile == null) {
                logger.debug("redirecting to login page because userProfile is null");
                try {
                    redirectToLogin(request, response);
                } catch(final IOException e) {
                    logger.error("Error sending login page redirect for logged out user", e);
                    // If the redirect itself fails, the error page is tried on the same response,
                    // and nothing else is written afterwards.
                    sendGeneralError(response, 500, "Error sending login page redirect for logged out user", e);
                }
                return;
            }
            String userName = userProfile.getUsername();
            if(userName != null && !userName.isEmpty()) {
                logger.debug("Sending privilege error page");
                sendGeneralError(response, 403, "You do not have the required privileges to see this page");
                return;
            }
            logger.debug("redirecting to login page because userName is null");
            try {
                redirectToLogin(request, response);
            } catch(IOException e) {
                logger.error("Error sending login page redirect for user with username null", e);
                sendGeneralError(response, 500, "Error sending login page redirect for user with username null", e);
            }
            return;
        }

        logger.debug("Checking if Websudo is required");
        try {
            // requireWebSudo receives the service's decision for this page and request; when it
            // throws WebSudoRequiredException the servlet returns at once, leaving the response as
            // the checker left it.
            privilegeChecker.requireWebSudo(configurationService.isWebSudoRequired(PrivilegeChecker.AccessMode.READ, request, userProfile, uiPath), request, response);
        } catch (WebSudoRequiredException e) {
            return;
        }
        logger.debug("Creating context");

        boolean isAdminOrSysadmin;
        // Only an admin or system admin gets the admin decorator tag below; anonymous users count
        // as neither.
        if(userProfile != null) {
            UserKey userKey = userProfile.getUserKey();
            isAdminOrSysadmin = userManager.isAdmin(userKey) || userManager.isSystemAdmin(userKey);
        } else {
            isAdminOrSysadmin = false;
        }
        response.setContentType("text/html;charset=utf-8");
        String runMode = request.getParameter("mode");
        // Any value other than prod, dev or watch, including a missing parameter, falls back to
        // prod; for example ?mode=test renders with runMode prod.
        if(runMode == null || (!runMode.equals("prod") && !runMode.equals("dev") && !runMode.equals("watch"))) {
            runMode = "prod";
        }
        logger.debug("runMode is {}", runMode);
        // The definition is looked up only after the privilege and web-sudo steps, so an unknown
        // page key returns 404 only to users who passed them.
        final Optional<String> frontendDefinition = configurationService.getFrontendDefinition(uiPath);
        if(!frontendDefinition.isPresent()) {
            sendGeneralError(response, 404, "Not Found");
            return;
        }
        // Build metadata from the plugin's properties, serialized to JSON as one meta tag below.
        final Map<String, Object> gitInfo = new HashMap<>();
        gitInfo.put("branch", ReconfigureProperties.get("gitBranch"));
        gitInfo.put("buildUserName", ReconfigureProperties.get("gitBuildUserName"));
        gitInfo.put("commitId", ReconfigureProperties.get("gitCommitId"));
        gitInfo.put("dirty", ReconfigureProperties.get("gitDirty"));

        final Map<String, Object> ctx = new HashMap<>();

        final Map<String, String> metaTags = new HashMap<>();
        final PluginInformation pluginInformation = pluginInformationProvider.getPluginInformation(request);
        final String reconfigureBuildTimestamp = ReconfigureProperties.get("reconfigureBuildTimestamp");

        // Prepare metaTag map
        metaTags.put("decorator", isAdminOrSysadmin ? "atl.admin" : "atl.general");

        metaTags.put("reconfigureFrontendDefinition", frontendDefinition.get());
        metaTags.put("reconfigureVersion", ReconfigureProperties.get("reconfigureVersion"));
        metaTags.put("reconfigureBuildTimestamp", reconfigureBuildTimestamp);
        // Optional.hashCode equals the hash of its present value, so this is the hash of the
        // definition string itself, written as a decimal string.
        metaTags.put("frontendDefinitionHashCode", Integer.toString(frontendDefinition.hashCode()));

        metaTags.put("reconfigureGitInfo", Utils.toJson(gitInfo));

        metaTags.put("appBuildTimestamp", PluginProperties.get("buildTimestamp"));

        metaTags.put("pluginInformation", Utils.toJson(pluginInformation));
        // The full servlet path is passed here, not the shortened page key.
        metaTags.put("applicationInformation", Utils.toJson(applicationInformationProvider.getApplicationInformation(servletPath)));
        metaTags.put("mutableApplicationInformation", Utils.toJson(applicationInformationProvider.getMutableApplicationInformation()));
        metaTags.put("userInformation", Utils.toJson(userInformationProvider.getUserInformation(userProfile)));
        metaTags.put("pluginFamily", configurationService.getPluginFamily());
        metaTags.put("instanceFingerprint", analyticsProvider.getInstanceFingerprint());
        metaTags.put("appInstanceFingerprint", analyticsProvider.getAppInstanceFingerprint());
        // The XSRF token is embedded in the page; the true argument asks the accessor to create
        // one if the request has none.
        metaTags.put("xsrfToken", xsrfTokenAccessor.getXsrfToken(request, response, true));

        // Runs after every default entry is in place, so whatever the service leaves in the map is
        // exactly what the template receives.
        configurationService.modifyMetaTags(userProfile, uiPath, metaTags);

        ctx.put("metaTags", metaTags);
        ctx.put("reconfigureBuildTimestamp", reconfigureBuildTimestamp);
        // The template gets the meta tag map plus three top-level values; the build timestamp
        // appears both here and as a meta tag.
        ctx.put("pluginKey", pluginInformation.getPluginKey());
        ctx.put("runMode", runMode);
        // Only the keys are logged, the context holds the XSRF token
        logger.trace("Admin page context keys are {}", ctx.keySet());

        logger.debug("rendering reconfigure front-end");
        try{
            // Render the admin page.
            renderer.render("reconfigure-admin.vm", ctx, response.getWriter());
        } catch (IOException | RenderingException e) {
            // The error page is rendered onto the same response, after whatever the failed render
            // may already have written.
            logger.error("Error rendering admin page", e);
            sendGeneralError(response, 500, "Error rendering admin page", e);
        }
    }

    /**
     * Redirect the user to the login page (if not logged-in already)
     *
     * @param req Request.
     * @param resp Response.
     * @throws IOException if sending the redirect fails.
     */
    private void redirectToLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // The login URI is built around the full current URL, including its query string, as
        // rebuilt by getUri.
        final String loginPageUrl = loginUriProvider.getLoginUri(getUri(req)).toASCIIString();
        logger.trace("sending login page redirect to {}", loginPageUrl);
        resp.sendRedirect(loginPageUrl);
    }

    /**
     * Renders an error message page
     *
     * @param response     Response
     * @param statusCode   HTTP status code
     * @param message      Error message
     */
    private void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message) {
        // Overload for errors without an exception; the template context then gets no stacktrace
        // entry.
        sendGeneralError(response, statusCode, message, null);
    }

    /**
     * Renders an error message page
     *
     * @param response     Response
     * @param statusCode   HTTP status code
     * @param message      Error message
     * @param throwable    possible stack trace
     */
    private void sendGeneralError(final HttpServletResponse response, final int statusCode, final String message, final Throwable throwable) {
        // Content type and status are set before the body is written so they go out with it.
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(statusCode);
        final Map<String,Object> ctx = new HashMap<>();
        ctx.put("message", message);
        if(throwable != null) {
            // Only when a throwable is given does the context get a stacktrace entry holding the
            // full trace text from ExceptionUtils.
            ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
            logger.debug("sending error page with status code {}, message {} and throwable {}", statusCode, message, throwable.getMessage());
        } else {
            logger.debug("sending error page with status code {}, message {}", statusCode, message);
        }

        logger.trace("error page context is {}", ctx);

        try{
            // Render the error page.
            renderer.render("reconfigure-generalError.vm", ctx, response.getWriter());
        } catch (final IOException e) {
            // A failure to render the error page is only logged; the client may then receive just
            // the status code set above.
            logger.error("Could not render error page", e);
        }
    }

    /**
     * Returns the reconstructed URI from the HttpServletRequest.
     *
     * @param req the request to read the URI from.
     * @return the URI from the request.
     */
    private URI getUri(final HttpServletRequest req) {
        // getRequestURL holds scheme, host, port and path but no query, so the query string is
        // added back; for example .../servlet/abc with query mode=dev gives
        // .../servlet/abc?mode=dev.
        final StringBuffer builder = req.getRequestURL();
        if (req.getQueryString() != null) {
            builder.append("?").append(req.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
