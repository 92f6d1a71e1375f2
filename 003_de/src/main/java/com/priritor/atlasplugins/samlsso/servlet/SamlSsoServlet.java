/*
 * Serves the single-sign-on entry point. Each request is checked against the license and service
 * readiness, then handled in one of four ways: a token login, an incoming SAML message, an
 * additional-authentication request, or a new login that must pick an identity provider. An
 * AuthenticationTracker is looked up or created for each request and records the decisions made
 * and the final status. The IdP id comes from a request header, the idp parameter or the entityID
 * parameter, each overriding the previous, else from the selectedidp cookie, a selection page or
 * the default selector. A negative id leads to the non-SSO login page, and any other id starts a
 * SAML login.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.licensechecker.LicenseChecker;
import de.priritor.licensechecker.LicenseStatus;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlSsoServlet extends BasicServlet {
    private static final Logger logger = LoggerFactory
            .getLogger(SamlSsoServlet.class);
    private static final String UTF8 = "UTF-8";
    private static final String SET_COOKIE = "Set-Cookie";
    /**
     * Starts with an ampersand and is concatenated directly after the non-SSO login page URL,
     * followed by the URL-encoded destination.
     */
    private static final String OS_DESTINATION_PART = "&os_destination=";

    /**
     * Name of the request parameter whose mere presence switches processRequest to additional
     * authentication; its value is never read.
     */
    public static final String ADDITIONAL_AUTHENTICATION_PARAMETER = "additional";

    private final LicenseChecker licenseChecker;
    private final LogoutHandler logoutHandler;
    private final LoginHandler loginHandler;
    private final AuthenticationTrackerRepository authenticationTrackerRepository;
    private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
    private final DefaultIdpSelector defaultIdpSelector;

    /**
     * Cookie holding the last chosen IdP id as a decimal string; both selection pages overwrite it
     * with an empty value.
     */
    private static final String IDP_COOKIE_NAME = "selectedidp";
    private static final int IDP_COOKIE_LIFETIME = 31_536_000; // one year
    /**
     * Multiplied as a long: 31,536,000 × 1000 is 31,536,000,000, beyond the int maximum of
     * 2,147,483,647, so int arithmetic would overflow before widening.
     */
    private static final long IDP_COOKIE_LIFETIME_MILLIS = IDP_COOKIE_LIFETIME * 1000L;

    private static final long serialVersionUID = 1L;

    @Autowired
    public SamlSsoServlet(SamlSsoService pluginSSOService,
            LicenseChecker licenseChecker,
            LoginHandler loginHander,
            LogoutHandler logoutHandler,
            AuthenticationTrackerRepository authenticationTrackerRepository,
            @ComponentImport TemplateRenderer renderer,
            IdpByRequestHeaderSelector idpByRequestHeaderSelector,
            DefaultIdpSelector defaultIdpSelector)
    {
        // The service and renderer go to the superclass; the methods below read them back as the
        // inherited samlSsoService and renderer.
        super(pluginSSOService, renderer);
        this.licenseChecker = licenseChecker;
        this.loginHandler = loginHander;
        this.logoutHandler = logoutHandler;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        this.defaultIdpSelector = defaultIdpSelector;
    }

    /**
     * Runs its checks in a fixed order, and each branch that writes a redirect, page or error
     * returns at once, so later branches never add a second response.
     */
    @Override
    public void processRequest(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
        // Set before any check so they also accompany the license and readiness error pages.
        resp.setHeader("X-XSS-Protection", "1; mode=block");
        resp.setHeader("X-Content-Type-Options", "nosniff");


        // An unlicensed instance is blocked only when enforcement is on; otherwise processing
        // continues normally.
        LicenseStatus lc = licenseChecker.checkLicense();
        if (!lc.isLicensed() && lc.isEnforced()) {
            sendError(resp, null, lc.getMessage(), null);
            return;
        }

        // Without a ready service every later step is skipped, including token logins and SAML
        // message handling.
        if (!samlSsoService.isReady()) {
            sendError(resp, null, "SAML SingleSignOn is not initialized, check the configuration", null);
            return;
        }

        String ssoToken = req.getParameter("ssoservlettoken");
        // Counts as set whenever the parameter is present, whatever its value, including an empty
        // one.
        boolean rememberMe = req.getParameter("rememberme") != null;

        // When the SerlvetToken is present, this method can be skipped
        if (ssoToken != null) {
            // The first five characters of the token are taken as the tracker id; a token shorter
            // than five characters makes substring throw StringIndexOutOfBoundsException.
            String trackerId = ssoToken.substring(0, 5);
            logger.debug("Extracted tracker id {} from token", trackerId);

            AuthenticationTracker trackerForTokenAuth;
            // An unknown id does not stop the login; a fresh tracker is created and the miss is
            // recorded on it as a warning.
            if(authenticationTrackerRepository.has(trackerId)) {
                trackerForTokenAuth = authenticationTrackerRepository.get(trackerId, false);
            }
            else {
                if(logger.isWarnEnabled()) {
                    logger.warn("Could not find a tracker with id {}, creating a new one", Utils.replacePatternBreakingCharacters(trackerId));
                }
                trackerForTokenAuth = authenticationTrackerRepository.create();
                trackerForTokenAuth.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "Could not find a tracker with id {}, creating a new one",
                        trackerId);
            }

            logger.debug("Authenticating user by SSO-Token");
            try {
                // On success the login handler has produced the response itself, so the method
                // returns without writing anything more.
                loginHandler.authenticateByToken(req, resp, ssoToken, rememberMe,
                        trackerForTokenAuth);
                return;
            }
            catch (SamlAuthenticationException e) {
                trackerForTokenAuth.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                sendError(resp, null, "User Login by Token failed: " + e.getMessage(), e);
                return;
            }

        }

        SAMLWrapper samlWrapper = samlSsoService.getSamlWrapper();
        try {
            // A true result means the wrapper has already answered the request through the login
            // or logout handler; false falls through to starting a new login.
            boolean hadSAMLMessage = samlWrapper.handleSAMLMessage(req, resp,
                    loginHandler, logoutHandler);
            if (hadSAMLMessage) {
                logger.debug("handleSAMLMessage returned true, we're done here");
                return;
            }
        }
        catch (SAMLWrapperException e) {
            // Each of the three catches marks the tracker failed only when the exception carries
            // this plugin's AuthenticationTracker type; otherwise the tracker is left unchanged
            // before the error page is sent.
            if(e.getTracker() instanceof AuthenticationTracker) {
                AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            }
            sendError(resp, null,
                    "Handling SAML-message failed: " + e.getMessage(), e);
            return;
        }
        catch (LoginHandlerException e) {
            if(e.getTracker() instanceof AuthenticationTracker) {
                AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            }
            sendError(resp, null, "User Login failed: " + e.getMessage(), e);
            return;
        }
        catch (LogoutHandlerException e) {
            if(e.getTracker() instanceof AuthenticationTracker) {
                AuthenticationTracker tracker = (AuthenticationTracker)e.getTracker();
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            }
            sendError(resp, null, "User Logout failed: " + e.getMessage(), e);
            return;
        }

        // Lets a request continue the tracker of an earlier step, as in the links built by the
        // selection pages; an unknown id yields a new tracker with a warning rather than an error.
        String trackerIdFromParameter = req.getParameter("tracker");
        AuthenticationTracker tracker;
        if(trackerIdFromParameter != null) {
            if(authenticationTrackerRepository.has(trackerIdFromParameter)) {
                tracker = authenticationTrackerRepository.get(trackerIdFromParameter, false);
                logger.debug("Retrieved tracker with id {} from parameter {}", tracker.getTrackerId(), "tracker");
            }
            else {
                tracker = authenticationTrackerRepository.create();
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "Created new tracker because the id {} was not found.", tracker.getTrackerId());
            }
        }
        else {
            tracker = authenticationTrackerRepository.create();
            logger.debug("Created new tracker with Id {}", tracker.getTrackerId());
        }
        // additional auth is a special case and skips following fratures:
        // - base redirect url check
        // - session check
        // - idp and entity ID parameter
        // - cookies
        if(req.getParameterMap().containsKey(ADDITIONAL_AUTHENTICATION_PARAMETER)) {
            // Reached whenever the additional key is in the parameter map, even with an empty
            // value; the method returns here whether the wrapper call succeeds or throws.
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Requesting additional authentication");
            try {
                samlWrapper.requestAdditionalAuthentication(req, resp,
                        samlSsoService.getAbsoluteSsoURL(), tracker);
            }
            catch (SAMLWrapperException e) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                sendError(resp, null, "Requesting additional authentication failed: " + e.getMessage(), e);
            }
            return;
        }

        String notificationEmail = req.getParameter("notify");
        if(notificationEmail != null) {
            // Only addresses on the configured allow list are attached to the tracker; any other
            // value is recorded as a warning and ignored, and the login continues.
            if(samlSsoService.getRunningConfiguration().getAllowedNotificationEmailAddresses().contains(notificationEmail)) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "State changes are emailed to {}", notificationEmail);
                tracker.setNotificationMail(notificationEmail);
            }
            else {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "Notification address {} is not on the whitelist, no notification emails will be sent",
                        notificationEmail);
            }
        }

        // Request details are recorded before any redirect decision, so later tracker entries have
        // that context.
        tracker.add(com.priritor.samlwrapper.api.Utils.getRequestInfo(req));

        String defaultRedirectUrl = runningConfiguration.getDefaultRedirectUrl();
        String originalUrl = req.getParameter("redirectTo");
        // The literal string null is treated like a missing parameter, so both fall back to the
        // configured default redirect URL.
        if (originalUrl == null || originalUrl.equals("null")) {
            logger.debug("No original URL in request, using {}", defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }
        // The logout and logged-out pages are replaced by the default, so a completed login never
        // lands back on them.
        if (originalUrl.equals("/plugins/servlet/samlsso/logout")
                || originalUrl.equals("/plugins/servlet/samlsso/loggedoutpage")) {
            logger.debug("Found {} in redirectTo, using {} instead.",
                    originalUrl, defaultRedirectUrl);
            originalUrl = defaultRedirectUrl;
        }
        // replace spaces with %20
        if(originalUrl.contains(" ")) {
            // Only spaces are percent-encoded; for example /browse/A B becomes /browse/A%20B,
            // while other characters pass through as given.
            originalUrl = originalUrl.replace(" ", "%20");
        }

        tracker.setOriginalUrl(originalUrl);

        logger.debug("Original url is {}", originalUrl);

        // An existing session skips IdP selection entirely; the service builds the final URL from
        // the original one and the redirect is marked as not cacheable.
        if (samlSsoService.isLoggedInUser(req)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "There is already a user in thes session, just redirecting to {}", originalUrl);
            // user already logged, redirect to application
            String redirectURL = samlSsoService.getRedirectURL(req, originalUrl,
                    tracker);
            logger.debug("Redirect URL is {}", redirectURL);
            tracker.setFullRedirectUrl(redirectURL);
            resp.setHeader("cache-control",
                    "no-cache, no-store, must-revalidate");
            resp.sendRedirect(redirectURL);
            tracker.setStatus(SAMLAuthenticationTracker.Status.SESSION_PRESENT);
            return;
        }


        // selectidp parameter forces idp selection screen
        if(req.getParameter("selectidp") != null) {
            // Checked before any id source, so the page is shown even when a header, parameter or
            // cookie would name an IdP; passing 0 means no entry is preselected.
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "selectidp parameter is present, rendering selection page");
            sendIdpSelectionPage(resp, originalUrl, 0, tracker);
            return;
        }
        // idpbyemail parameter forces idp selection by email screen
        if(req.getParameter("idpbyemail") != null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "idpbyemail parameter is present, rendering selection by email page");
            sendIdpSelectionByEmailPage(resp, originalUrl, tracker);
            return;
        }

        // <0 Redirect to the login page
        // 0 Send user to idp selection page
        // >0 Initiate authentication with this idp
        int idpid = 0; //send user to idp selection page
        // Kept apart from idpid so the cookie value takes effect only in the branches that choose
        // it; it stays 0 when no usable cookie exists.
        int idpidFromCookie = 0;

        // Sources override in order: the header selector result is replaced by a numeric idp
        // parameter, which is replaced by a known entityID. For example, header 2 with idp=3 and
        // the entityID of IdP 5 gives 5; an unknown entityID leaves 3.
        String idpIdString = req.getParameter("idp");
        String idpEntityIdString = req.getParameter("entityID");

        // check if idp can be selected by request header
        idpid = idpByRequestHeaderSelector.selectIdpByRequestHeader(req);

        // A non-numeric idp ends the request with an error instead of falling back to another
        // source.
        if(idpIdString != null) {
            try {
                idpid = Integer.parseInt(idpIdString);
            }
            catch (NumberFormatException e) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "IDP id {} is invalid", idpIdString);
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                sendError(resp, null, "IDP id " + idpIdString
                        + "is invalid", e);
                return;
            }
        }

        // Blank or whitespace-only entity IDs are ignored, and an entity ID missing from the
        // running configuration leaves the previous id in place.
        if(idpEntityIdString != null && !idpEntityIdString.trim().isEmpty()) {
            RunningIdPConfiguration selectedIdpConfig = runningConfiguration.getRunningIdPConfiguration(idpEntityIdString);
            if(selectedIdpConfig != null) {
                idpid = selectedIdpConfig.getId();
                logger.debug("Selecting idp id {} from entityid-parameter {}", idpid, idpEntityIdString);
            }
        }

        // A positive id, whatever its source, is remembered in the cookie for one year on the
        // canonical base path, and the cookie is marked Secure only over HTTPS.
        if (idpid > 0) {
            //idp id received as idp id - if chosen, store only the number of idp in a cookie
            //so not needed parsing of the name and storing only values
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Storing selected IdP {} in cookie {}" ,idpid, IDP_COOKIE_NAME);
            String setCookieString = getCookieHeaderString(String.valueOf(idpid), samlSsoService.isHttps(), false, samlSsoService.getRelativeCanonicalBaseUrl());
            resp.addHeader(SET_COOKIE, setCookieString);
            logger.debug("processRequest() - New selectedIdp cookie was just set: {}", setCookieString);
        } else if (idpid == 0) {
            // Only the first cookie named selectedidp is read; an unparseable value counts as 0,
            // meaning no remembered IdP.
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    if (c.getName().equals(IDP_COOKIE_NAME)) {
                        if (c.getValue() != null) {
                            try {
                                idpidFromCookie = Integer.parseInt(c.getValue());
                                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found idp {} in cookie", idpidFromCookie);
                            } catch (NumberFormatException e) {
                                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Cookie value {} is not parseable, setting id to 0.", c.getValue());
                                idpidFromCookie = 0;
                            }
                        }
                        break;
                    }
                }
            }
            // The selection page takes precedence over selection by email, which takes precedence
            // over the default IdP. Only the email variant lets a remembered cookie skip the page;
            // the selection page merely preselects it.
            if(runningConfiguration.isEnableIdPSelection()) {
                sendIdpSelectionPage(resp, originalUrl, idpidFromCookie, tracker);
                return;
            }
            else if(runningConfiguration.isEnableIdPSelectionByEmailAddress()) {
                if(idpidFromCookie == 0) {
                    sendIdpSelectionByEmailPage(resp, originalUrl, tracker);
                    return;
                }
                else {
                    idpid = idpidFromCookie;
                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Skipping IdP by email page, found IdP {} in Cookie", idpidFromCookie);
                }
            }
            else {
                // Used when neither page is enabled: a negative result leads to the login page
                // below, and 0 falls through to the first configured IdP.
                idpid = defaultIdpSelector.getDefaultIdPId();
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Using default IdP {}", idpid);
            }
        }

        // Negative ids bypass SAML; the destination is URL-encoded after os_destination, so
        // /secure/Dashboard.jspa becomes %2Fsecure%2FDashboard.jspa.
        if (idpid < 0) {
            String loginurl = samlSsoService.getRelativeNossoLoginPageUrl()
                    + OS_DESTINATION_PART + URLEncoder.encode(originalUrl, UTF8);
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Idpid is {}, redirecting to login URL {}", idpid, loginurl);
            tracker.setStatus(SAMLAuthenticationTracker.Status.LOGIN_PAGE);
            resp.setHeader("cache-control",
                    "no-cache, no-store, must-revalidate");
            resp.sendRedirect(loginurl);
        } else {
            // All other parameters are forwarded to initiateLogin with names and values
            // HTML-encoded. redirectTo and tracker are dropped because they travel as originalUrl
            // and tracker, and idp has already been consumed. getParameter keeps only the first
            // value of a multi-valued parameter.
            Enumeration<?> paramNames = req.getParameterNames();
            Map<String, String> paramMap = new HashMap<String, String>();
            while (paramNames.hasMoreElements()) {
                String paramName = (String) paramNames.nextElement();
                String encodedParamName = Encode.forHtml(paramName);
                if (!paramName.equals("redirectTo")
                        && !paramName.equals("idp")
                        && !paramName.equals("tracker"))
                {
                    String paramValue = req.getParameter(paramName);
                    String encodedParamValue = Encode.forHtml(paramValue);

                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
                            "Passing through encoded parameter {}, encoded value '{}'",
                            encodedParamName, encodedParamValue);
                    paramMap.put(encodedParamName, encodedParamValue);
                }
            }

            // A linear search in which a later match with the same id would replace an earlier
            // one; when no IdP has this id, as with a stale cookie value or 0, the first running
            // configuration is used.
            RunningIdPConfiguration idpConfig = null;
            for (RunningIdPConfiguration idpConfiguration : runningConfiguration
                    .getRunningIdPConfigurations())
            {
                if (idpConfiguration.getId() == idpid) {
                    idpConfig = idpConfiguration;
                }
            }
            if (idpConfig == null) {
                logger.debug("Using default IdP configuration");
                idpConfig = runningConfiguration
                        .getFirstRunningIdpConfiguration();
            }
            try {
                // Set before the call, so a failure thrown by initiateLogin overwrites it with the
                // failed status.
                tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
                samlWrapper.initiateLogin(req, resp,
                        idpConfig.getEntityId(),
                        originalUrl,
                        paramMap,
                        samlSsoService.getAbsoluteSsoURL(), tracker);
            }
            catch (SAMLWrapperException e) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
                sendError(resp, null, "Initiating SAML Single Sign on failed: "
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * Renders the page where the user enters an email address to find an IdP. Its ssourl carries
     * the literal text IDPID where the selection page links carry a numeric id. emailDomainMap is
     * a JSON string pointing at the idpByEmail REST endpoint under the relative base URL.
     */
    private void sendIdpSelectionByEmailPage(HttpServletResponse response,
            String originalUrl, AuthenticationTracker tracker) throws IOException
    {
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Sending IdP selection by email page");
        // Encoded once here because the URL is embedded as the redirectTo and os_destination query
        // values.
        originalUrl = URLEncoder.encode(originalUrl, UTF8);

        // Clears the remembered IdP by setting the cookie to an empty value, still with the
        // one-year lifetime because isExpired is false.
        String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false, samlSsoService.getRelativeCanonicalBaseUrl());
        response.addHeader(SET_COOKIE, setCookieString);
        logger.debug("sendIdpSelectionByEmailPage() - New selectedIdp cookie was just set: {}", setCookieString);

        Map<String, Object> ctx = new HashMap<String, Object>();
        String ssourl = samlSsoService.getRelativeInitiateSSOUrl() + "?tracker="+ tracker.getTrackerId() +"&idp=IDPID" + "&redirectTo=" + originalUrl;
        String loginurl = samlSsoService.getRelativeNossoLoginPageUrl()
                + OS_DESTINATION_PART + originalUrl;
        // The non-SSO login link is offered only when that login is enabled; otherwise the
        // template receives no loginurl key.
        if (runningConfiguration.isNossoEnabled()) {
            ctx.put("loginurl", loginurl);
        }
        ctx.put("ssourl", ssourl);
        ctx.put("emailDomainMap", "{\"__emailDomainCheck\":\"" + samlSsoService.getRelativeBaseUrl() + "/rest/samlsso-admin/1.0/idpByEmail/\"}");

        response.setContentType("text/html;charset=utf-8");

        String template = runningConfiguration.getIdpByEmailPageTemplate();
        String result = renderer.renderFragment(template, ctx);

        // following replaces &amp; caused by escaped javascript &s in html
        result = Utils.unescapeHTML(result);

        logger.debug(template);
        logger.debug(result);

        response.getWriter().write(result);
    }

    /**
     * Renders the IdP list: each entry links back to the initiate URL with the current tracker,
     * its own id and the encoded redirect target. The entry whose id equals idpFromCookie becomes
     * the preselected one. With idpFromCookie 0 and no IdP numbered 0, idpSelected is false and
     * the selected fields stay null.
     */
    private void sendIdpSelectionPage(HttpServletResponse resp, String originalUrl, int idpFromCookie, AuthenticationTracker tracker) throws IOException {
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Sending IdP selection page");
        originalUrl = URLEncoder.encode(originalUrl, UTF8);

        String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false, samlSsoService.getRelativeCanonicalBaseUrl());
        resp.addHeader(SET_COOKIE, setCookieString);
        logger.debug("sendIdpSelectionPage() - New selectedIdp cookie was just set: {}", setCookieString);

        String fragment = runningConfiguration.getIdpSelectionPageTemplate();
        Map<String, Object> ctx = new HashMap<String, Object>();
        String loginurl = samlSsoService.getRelativeNossoLoginPageUrl()
                + OS_DESTINATION_PART + originalUrl;
        if (runningConfiguration.isNossoEnabled()) {
            ctx.put("loginurl", loginurl);
        }
        // Unlike the per-IdP links, this is the bare initiate URL without any query.
        ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());

        String idpUrlFromCookie = null;
        String nameFromCookie = null;
        String descriptionFromCookie = null;
        List<IdPForSelection> selectionList = new ArrayList<>();

        for (RunningIdPConfiguration current : runningConfiguration
                .getRunningIdPConfigurations())
        {
            String idpurl = samlSsoService.getRelativeInitiateSSOUrl() +
                    "?tracker="+ tracker.getTrackerId() +
                    "&idp=" + current.getId() +
                    "&redirectTo=" +
                    originalUrl;
            IdPForSelection idPForSelection = new IdPForSelection(idpurl, current.getName(), current.getDescription());
            selectionList.add(idPForSelection);

            if (current.getId() == idpFromCookie) {
                idpUrlFromCookie = idpurl;
                nameFromCookie = current.getName();
                // Only the preselected IdP gets an empty string for a missing description; list
                // entries keep whatever getDescription returned, null included.
                descriptionFromCookie = current.getDescription() == null ? "" : current.getDescription();
            }
        }

        ctx.put("idps", selectionList);
        ctx.put("selectedUrl", idpUrlFromCookie);
        ctx.put("selectedName", nameFromCookie);
        ctx.put("selectedDescription", descriptionFromCookie);
        ctx.put("idpSelected", idpUrlFromCookie != null);

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Last selected idp is {}", nameFromCookie);

        resp.setContentType("text/html;charset=utf-8");

        String result = renderer.renderFragment(fragment, ctx);

        // following replaces &amp; caused by escaped javascript &s in html
        result = Utils.unescapeHTML(result);

        resp.getWriter().write(result);
    }

    /**
     * Builds a raw Set-Cookie value by hand. For example ("3", true, false, "/jira") gives
     * selectedidp=3;path=/jira; Max-Age=31536000 ;Expires= followed by the date one year ahead in
     * GMT, then ; Secure; HttpOnly. With isExpired true, Max-Age is 0 and Expires is the 1970
     * epoch.
     */
    private static String getCookieHeaderString(String selectedIdp, boolean isHTTPS, boolean isExpired, String path) {
        // A new formatter is created for each call, since SimpleDateFormat is not thread-safe and
        // one servlet instance serves concurrent requests.
        DateFormat dateFormatGMT = new SimpleDateFormat(
                "E, dd MMM yyyy HH:mm:ss z");
        dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));

        String expireDateGMTString;
        if (isExpired) {
            Date expireDate = new Date(0); //expire 1970
            expireDateGMTString = dateFormatGMT.format(expireDate);
        } else {
            Date expireDate = new Date(System.currentTimeMillis() + IDP_COOKIE_LIFETIME_MILLIS);
            expireDateGMTString = dateFormatGMT.format(expireDate);
        }

        String maxAgeString = "0"; //expire
        if (!isExpired) {
            maxAgeString = String.valueOf(IDP_COOKIE_LIFETIME);
        }

        // Over plain HTTP the Secure attribute is omitted, since browsers do not send Secure
        // cookies over insecure connections.
        String isSecureString = " Secure; ";
        if (!isHTTPS) {
            isSecureString = "";
        }

        return  IDP_COOKIE_NAME + "=" + selectedIdp +";path=" + path + "; Max-Age=" + maxAgeString +
                " ;Expires=" + expireDateGMTString + " ; " + isSecureString + "HttpOnly";
    }
}
