/*
 * Runs the entry point of single sign-on: each request is checked against the license and service
 * readiness, then handled as a token login, an incoming SAML message, a reauthentication request,
 * or a new login. For a new login an IdP id is chosen from a request header, the idp or entityID
 * parameters, the selectedidp cookie, a selection page or the default, and login is started over
 * SAML, OIDC or OAuth2. An AuthenticationTracker, either looked up by id or newly created, records
 * the steps and status of one attempt. The order of these checks decides precedence, because each
 * branch that answers the request returns at once.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidc.OidcService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.osj.PerformanceTestHelper;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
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

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This servlet starts the SSO-process. It handles incoming SAML messages,
 * token authentication, IdP selection and initiates the login at the selected
 * IdP (SAML, OIDC or OAuth2).
 * 
 * Possible parameters:
 * <ul>
 * <li>idp - a numeric id. If negative, a login by username/password page is
 * presented. 0 means the IdP is taken from the cookie, the selection pages or
 * the default IdP</li>
 * <li>selectidp - go directly to the idp selection page</li>
 * <li>tracker - tracker id. If tracker is set but not found, a new tracker will
 * be created. If the parameter is absent, a new tracker will be created.</li>
 * <li>notify - an email address. This will be stored in the tracker.</li>
 * </ul>
 * 
 */
@Component
public class SamlSsoServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory
			.getLogger(SamlSsoServlet.class);

	/**
	 * Charset name for URLEncoder and URLDecoder calls on the redirect target.
	 */
	private static final String UTF8 = "UTF-8";

	private static final String SET_COOKIE = "Set-Cookie";

	/**
	 * Appended directly to the nosso login page URL, followed by the redirect target.
	 */
	private static final String OS_DESTINATION_PART = "&os_destination=";

	/**
	 * This allows the authentication process to not run through the
	 * authenticator entirely. This is used to request additional authentication
	 * (like for WebSudo)
	 */
	public static final String ADDITIONAL_AUTHENTICATION_PARAMETER = "additional";

	/**
	 * This is the URL to show a "Forgot Password" or "Create user" on the
	 * password page
	 */
	public static final String PASSWORD_LINK = "passwordLink";

	/**
	 * This is the URL to the password login page (with or without SSO)
	 */
	public static final String LOGINURL = "loginurl";

	/**
	 * Allow to specify if this idp selection should be permanently saved in
	 * cookie
	 */
	public static final String SAVE_IDP_SELECTION = "saveIdpSelection";

	/**
	 * Request parameter holding the URL to return to after login; it is also a template key and is
	 * kept out of the passed-through parameters.
	 */
	public static final String REDIRECT_TO = "redirectTo";

	/**
	 * Consulted at the start of every request, before anything else is read.
	 */
	private final LicenseChecker licenseChecker;

	private final LogoutHandler logoutHandler;
	private final LoginHandler loginHandler;

	private final AuthenticationTrackerRepository authenticationTrackerRepository;

	/**
	 * Supplies the first IdP id candidate from the request headers; the idp and entityID
	 * parameters may override it.
	 */
	private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
	/**
	 * Used only when neither selection page is enabled and no IdP was chosen.
	 */
	private final DefaultIdpSelector defaultIdpSelector;

	/**
	 * Holds the last chosen IdP id; the selection pages overwrite it with an empty value.
	 */
	private static final String IDP_COOKIE_NAME = "selectedidp";
	/**
	 * One year in seconds, 60*60*24*365 = 31,536,000, used for Max-Age.
	 */
	private static final int IDP_COOKIE_LIFETIME = 60 * 60 * 24 * 365;
	/**
	 * The multiplication uses 1000L because 31,536,000 * 1000 = 31,536,000,000 exceeds the int
	 * maximum of 2,147,483,647.
	 */
	private static final long IDP_COOKIE_LIFETIME_MILLIS = IDP_COOKIE_LIFETIME * 1000L;

	private static final long serialVersionUID = 1L;

	@Autowired
	public SamlSsoServlet(SamlSsoService samlSsoService,
			LicenseChecker licenseChecker, LoginHandler loginHander,
			LogoutHandler logoutHandler,
			AuthenticationTrackerRepository authenticationTrackerRepository,
			@ComponentImport TemplateRenderer renderer,
			IdpByRequestHeaderSelector idpByRequestHeaderSelector,
			DefaultIdpSelector defaultIdpSelector) {
		// BasicServlet keeps samlSsoService and renderer; runningConfiguration, used below, also
		// comes from there.
		super(samlSsoService, renderer);
		this.licenseChecker = licenseChecker;
		this.loginHandler = loginHander;
		this.logoutHandler = logoutHandler;
		this.authenticationTrackerRepository = authenticationTrackerRepository;
		this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
		this.defaultIdpSelector = defaultIdpSelector;
	}

	/**
	 * Each branch writes a redirect, an error or a page and then returns, so the first matching
	 * case ends the request. A token login comes first, then any SAML message, then tracker setup,
	 * reauthentication, redirect-target cleanup, an already-present session, the selection pages,
	 * and finally IdP resolution and the protocol-specific start of login.
	 */
	@Override
	public void processRequest(HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {

		PerformanceTestHelper.log("Incoming Request");
		ProgressLogger.log("Incoming request to SamlSsoServlet");

		// Set before any branching, so error pages and rendered selection pages also carry these
		// headers.
		resp.setHeader("X-XSS-Protection", "1; mode=block");
		resp.setHeader("X-Content-Type-Options", "nosniff");

		// check license first
		LicenseStatus lc = licenseChecker.checkLicense();

		// Only an unlicensed and enforced license stops the request; an unlicensed but unenforced
		// one goes on.
		if (lc.isLicensed() == false && lc.isEnforced() == true) {
			sendError(resp, null, lc.getMessage(), null);
			return;
		}

		if (samlSsoService.isReady() == false) {
			sendError(
					resp,
					null,
					"SAML SingleSignOn is not initialized, check the configuration",
					null);
			return;
		}

		// When present, this token decides the whole request and every other parameter is ignored.
		String ssoToken = req.getParameter("ssoservlettoken");

		// Look for a token with a token parameter first, if present ignore all
		// other parameters
		boolean rememberMe = req.getParameter("rememberme") != null;

		if (ssoToken != null) {

			// The token is the tracker id, '-' and a random part
			int separator = ssoToken.lastIndexOf('-');
			// The random part follows the last '-', so tracker ids may contain dashes:
			// "abc-123-xyz" gives "abc-123". A token without any '-' is used whole as the id.
			String trackerId = separator < 0 ? ssoToken : ssoToken.substring(0, separator);

			if (logger.isDebugEnabled()) {
				logger.debug("Extracted tracker id {} from token",
						StringUtil.sanitize(trackerId));
			}

			ProgressLogger.log("Found ssotoken", trackerId);

			if (authenticationTrackerRepository.has(trackerId)) {
				AuthenticationTracker trackerForTokenAuth = authenticationTrackerRepository
						.get(trackerId, false);

				if (logger.isDebugEnabled()) {
					logger.debug("Authenticating user by SSO-Token for tracker {}",
							StringUtil.sanitize(trackerId));
				}

				// The full token, random part included, goes to the login handler, which checks it
				// against the tracker.
				try {
					loginHandler.authenticateByToken(req, resp, ssoToken,
							rememberMe, trackerForTokenAuth);
				} catch (SamlAuthenticationException authex) {
					// Only a SamlAuthenticationException is caught here; the tracker is marked
					// failed before the error page is sent.
					trackerForTokenAuth.setStatus(Status.FAILED);
					sendError(resp, null,
							"User Login by Token failed: " + authex.getMessage(),
							authex);
				}

			} else {
				if (logger.isWarnEnabled()) {
					logger.warn(
							"No tracker found for id {} while executing token authentication",
							StringUtil.sanitize(trackerId));

				}

				sendError(resp, null,
						"No tracker found for token authentication", null);

			}

			// Both the found and the not-found case end the request here.
			return;

		}

		SAMLWrapper samlWrapper = samlSsoService.getSamlWrapper();
		try {

			// A false result means the request carried no SAML message, and the login flow below
			// continues.
			boolean hadSAMLMessage = samlWrapper.handleSAMLMessage(req, resp,
					this.loginHandler, this.logoutHandler);
			if (hadSAMLMessage) {
				// handleSAMLMessage returned true, which means that
				// the message was processed and we can end the request
				logger.debug(
						"handleSAMLMessage returned true, we're done here");
				return;
			}

		} catch (SAMLWrapperException e) {

			// in case of errors that happened during login or logout, mark
			// our tracker subclass as failed
			if (e.getTracker() instanceof AuthenticationTracker) {

				// The tracker is marked failed only if the exception carries one of this plugin's
				// tracker type.
				AuthenticationTracker tracker = (AuthenticationTracker) e
						.getTracker();
				tracker.setStatus(Status.FAILED);
			}

			logger.debug("SAMLWrapper threw exception", e);
			sendError(resp, null,
					"SAML-Login failed: " + e.getMessage(), e);
			return;
		} catch (LoginHandlerException e) {

			if (e.getTracker() instanceof AuthenticationTracker) {

				AuthenticationTracker tracker = (AuthenticationTracker) e
						.getTracker();
				tracker.setStatus(Status.FAILED);
			}

			sendError(resp, null,
					"User Login failed: " + e.getMessage(), e);
			return;
		} catch (LogoutHandlerException e) {

			if (e.getTracker() instanceof AuthenticationTracker) {

				AuthenticationTracker tracker = (AuthenticationTracker) e
						.getTracker();
				tracker.setStatus(Status.FAILED);
			}

			sendError(resp, null,
					"User Logout failed: " + e.getMessage(), e);
			return;
		}

		// An unknown tracker id does not fail the request; a fresh tracker replaces it and a
		// warning is recorded.
		String trackerIdFromParameter = req.getParameter("tracker");

		AuthenticationTracker tracker;
		if (trackerIdFromParameter != null) {
			if (this.authenticationTrackerRepository
					.has(trackerIdFromParameter)) {

				tracker = this.authenticationTrackerRepository
						.get(trackerIdFromParameter, false);

				if (logger.isDebugEnabled()) {
					logger.debug("Retrieved tracker with id {} from parameter {}",
							StringUtil.sanitize(tracker.getTrackerId()),
							"tracker");
				}

			} else {
				// create new tracker because there was none
				tracker = this.authenticationTrackerRepository.create();
				tracker.add(logger, Level.WARNING,
						"Created new tracker because the id {} was not found.",
						tracker.getTrackerId());
			}
		} else {
			tracker = this.authenticationTrackerRepository.create();
			if (logger.isDebugEnabled()) {
				logger.debug("Created new tracker with Id {}",
						tracker.getTrackerId());
			}
		}

		// Only the presence of the key matters, not its value; the session must already hold the
		// IdP entity id of the earlier login.
		if (req.getParameterMap()
				.containsKey(ADDITIONAL_AUTHENTICATION_PARAMETER)) {

			tracker.add(logger, Level.INFO,
					"Requesting additional authentication");

			ProgressLogger.log("Requesting additional authentication", tracker);

			HttpSession session = req.getSession(false);

			// Without a session or IdP id, the request ends with only a tracker entry and no
			// response body.
			if (session == null) {
				tracker.add(logger, Level.ERROR,
						"WebSudo: Looks like there is no session to be confirmed");
				return;
			}

			String idpEntityId = (String) session
					.getAttribute("identityProvider");

			if (idpEntityId == null) {
				tracker.add(logger, Level.ERROR, "WebSudo: No idp id");
				return;
			}

			CommonRunningIdpConfiguration commonRunningIdpConfiguration = samlSsoService
					.getRunningConfiguration()
					.getRunningIdpConfiguration(idpEntityId);

			if (commonRunningIdpConfiguration == null) {
				sendError(resp, null,
						"Could not retrieve config for reauthentication", null);
				return;
			}

			ProtocolType protocolType = commonRunningIdpConfiguration
					.getProtocolType();
			// SAML and OIDC reauthenticate and return. Any other protocol is only logged, and the
			// request then goes on through the normal login flow below.
			if (protocolType == ProtocolType.SAML) {
				try {
					samlWrapper.requestAdditionalAuthentication(req, resp,
							samlSsoService.getAbsoluteSsoURL(), tracker);
				} catch (SAMLWrapperException e) {
					tracker.setStatus(Status.FAILED);
					sendError(resp, null,
							"Requesting additional authentication failed: "
									+ e.getMessage(),
							e);
				}
				return;
			} else if (protocolType == ProtocolType.OIDC) {

				// The trailing true is the only difference from the regular OIDC login call
				// further down.
				OidcService.initiateLogin(
						(OidcRunningIdpConfiguration) commonRunningIdpConfiguration,
						resp, samlSsoService.getAbsoluteBaseUrl(), tracker,
						true);
				return;
			} else {
				// oauth2 does not have a reauthentication feature
				tracker.add(logger, Level.ERROR,
						"Not supported protocol for websudo: {}",
						tracker.getProtocolType());
				// do nothing otherwise
			}

		}

		String notificationEmail = req.getParameter("notify");

		if (notificationEmail != null) {

			// The address must exactly match an entry in the configured allowed list, or it is
			// ignored with a warning.
			if (samlSsoService.getRunningConfiguration()
					.getAllowedNotificationEmailAddresses()
					.contains(notificationEmail) == true) {

				tracker.add(logger, Level.INFO,
						"State changes are emailed to {}", notificationEmail);
				tracker.setNotificationMail(notificationEmail);
			} else {
				tracker.add(logger, Level.WARNING,

						"Notification address {} is not on the whitelist, no notification emails will be sent",
						notificationEmail);
			}

		}

		tracker.add(Utils.getRequestInfo(req));

		String defaultRedirectUrl = runningConfiguration
				.getDefaultRedirectUrl();

		// Without a redirectTo parameter, use the default
		String originalUrl = req.getParameter(REDIRECT_TO);

		// A redirectTo of the literal text "null" is treated like a missing parameter.
		if (originalUrl == null || originalUrl.equals("null")) {
			// the URL could have been transmitted as "null" value in the
			// redirectTo
			// parameter
			logger.debug("No original URL in request, using {}",
					defaultRedirectUrl);
			originalUrl = defaultRedirectUrl;
		}

		// Redirecting back to the logout or logged-out page after login would restart logout, so
		// the default URL is used instead.
		if (originalUrl.equals("/plugins/servlet/samlsso/logout")
				|| originalUrl.equals(
						"/plugins/servlet/samlsso/loggedoutpage")) {
			// Avoid an infinite loop
			logger.debug("Found {} in redirectTo, using {} instead.",
					originalUrl, defaultRedirectUrl);
			originalUrl = defaultRedirectUrl;
		}

		if (originalUrl.contains(" ")) {
			// For example, "/browse/A B" becomes "/browse/A%20B".
			originalUrl = originalUrl.replace(" ", "%20");
		}

		tracker.setOriginalUrl(originalUrl);

		logger.debug("Original url is {}", originalUrl);

		// An existing session skips IdP selection entirely; the response is marked uncacheable so
		// a shared cache does not replay this user's redirect.
		if (samlSsoService.isLoggedInUser(req)) {
			// A user is already authenticated, redirect to the original URL
			ProgressLogger.log("There is a user in the session, redirecting",
					tracker);
			tracker.add(logger, Level.DEBUG,
					"There is already a user in this session, just redirecting to {}",
					originalUrl);
			String redirectURL = samlSsoService.getRedirectURL(req, originalUrl,
					tracker);
			logger.debug("Redirect URL is {}", redirectURL);
			tracker.setFullRedirectUrl(redirectURL);

			// avoid caching if a user is already present in session
			resp.setHeader("cache-control",
					"no-cache, no-store, must-revalidate");

			resp.sendRedirect(redirectURL);
			// The status is set after the redirect has been sent, so a redirect failure leaves the
			// earlier status in place.
			tracker.setStatus(Status.SESSION_PRESENT);

			return;
		}

		// Forces the list page and passes 0 instead of any cookie value.
		if (req.getParameter("selectidp") != null) {

			tracker.add(logger, Level.DEBUG,
					"selectidp parameter is present, rendering selection page");
			sendIdpSelectionPage(resp, originalUrl, 0, tracker);

			return;

		}

		if (req.getParameter("idpbyemail") != null) {

			tracker.add(logger, Level.DEBUG,
					"idpbyemail parameter is present, rendering selection by email page");
			sendIdpSelectionByEmailPage(resp, originalUrl, 0, tracker);

			return;

		}

		// Defaults to true when absent; any value other than "true" in any case, such as "yes",
		// gives false.
		boolean saveIdpSelection = true;
		if (req.getParameter(SAVE_IDP_SELECTION) != null) {
			saveIdpSelection = Boolean
					.parseBoolean(req.getParameter(SAVE_IDP_SELECTION));
		}

		// idp -1 : nosso
		// 0 : index page
		// > 0 : idp id
		int idpid = 0;
		// Stays 0 unless the cookie branch below finds a parseable value.
		int idpidFromCookie = 0;

		String idpIdString = req.getParameter("idp");
		String idpEntityIdString = req.getParameter("entityID");

		// Later sources override earlier ones: a header giving 2, idp=3 and an entityID matching
		// an IdP with id 5 end with 5.
		idpid = idpByRequestHeaderSelector.selectIdpByRequestHeader(req,
				tracker);

		if (idpIdString != null) {

			try {
				// Surrounding spaces are allowed; a non-numeric value such as "abc" fails the
				// tracker and ends with an error page.
				idpid = Integer.parseInt(idpIdString.trim());
			} catch (NumberFormatException e) {

				tracker.add(logger, Level.DEBUG, "IDP id '{}' is invalid",
						idpIdString);
				tracker.setStatus(Status.FAILED);

				sendError(resp, null, "IDP id '" + idpIdString + "' is invalid",
						e);
				return;
			}
		}

		// An entityID that matches no configuration leaves the id from the header or idp parameter
		// unchanged.
		if (idpEntityIdString != null && !idpEntityIdString.trim().isEmpty()) {
			CommonRunningIdpConfiguration selectedIdpConfig = runningConfiguration
					.getRunningIdpConfiguration(idpEntityIdString);

			if (selectedIdpConfig != null) {
				idpid = selectedIdpConfig.getId();

				if (logger.isDebugEnabled()) {
					logger.debug(
							"Selecting idp id {} from entityid-parameter {}",
							idpid, StringUtil.sanitize(idpEntityIdString));
				}
			}
		}

		// A positive id is an explicit choice and is remembered for a year unless saveIdpSelection
		// turned that off.
		if (idpid > 0) {

			if (saveIdpSelection == true) {
				tracker.add(logger, Level.DEBUG,
						"Storing selected IdP {} in cookie {}", idpid,
						IDP_COOKIE_NAME);
				String setCookieString = getCookieHeaderString(
						String.valueOf(idpid),
						samlSsoService.isHttps(),
						false,
						samlSsoService.getRelativeCanonicalBaseUrl());

				resp.addHeader(SET_COOKIE, setCookieString);
				logger.debug("processRequest() - New selectedIdp cookie was just set: {}",
						setCookieString);
			} else {
				tracker.add(logger, Level.DEBUG,
						"Selected IdP {} is not stored in cookie", idpid);
			}

		} else if (idpid == 0) {
			// look in the cookie
			Cookie[] cookies = req.getCookies();

			// getCookies returns null when the request has no cookies.
			if (cookies != null) {
				for (Cookie cookie : cookies) {

					// Only the first cookie with this name is read; an unparseable value counts as
					// 0, meaning none remembered.
					if (cookie.getName().equals(IDP_COOKIE_NAME)) {
						if (cookie.getValue() != null) {
							try {
								idpidFromCookie = Integer
										.parseInt(cookie.getValue());
								tracker.add(logger, Level.DEBUG,
										"Found idp {} in cookie",
										idpidFromCookie);

							} catch (NumberFormatException e) {
								tracker.add(logger, Level.DEBUG,
										"Cookie value {} is not parseable, setting id to 0.",
										cookie.getValue());
								idpidFromCookie = 0;
							}
						}
						break;
					}
				}
			}

			// The list page wins over the email page, and the email page wins over the default
			// IdP; the cookie value only preselects an entry.
			if (runningConfiguration.isEnableIdPSelection() == true) {

				// If the cookie is present, select the item in the list
				sendIdpSelectionPage(resp, originalUrl, idpidFromCookie,
						tracker);

				return;
			} else if (runningConfiguration
					.isEnableIdPSelectionByEmailAddress() == true) {

				// A remembered IdP skips the email page only when the configuration does not ask
				// to show it anyway.
				if (idpidFromCookie != 0
						&& runningConfiguration
								.isShowSelectionPageWhenEmailCookie() == false) {
					// We found a cookie, not display the email page.
					idpid = idpidFromCookie;
					tracker.add(logger, Level.DEBUG,
							"Skipping IdP by email page, found IdP {} in Cookie",
							idpidFromCookie);
				} else {
					sendIdpSelectionByEmailPage(resp, originalUrl,
							idpidFromCookie, tracker);
					return;
				}

			} else {
				idpid = defaultIdpSelector.getDefaultIdPId();
				tracker.add(logger, Level.DEBUG, "Using default IdP {}", idpid);
			}

		}

		// A negative id from any source above sends the user to the password login page with the
		// encoded redirect target as os_destination.
		if (idpid < 0) {

			String loginurl = this.samlSsoService.getRelativeNossoLoginPageUrl()
					+ OS_DESTINATION_PART
					+ java.net.URLEncoder.encode(originalUrl, UTF8);

			tracker.add(logger, Level.DEBUG,
					"Idpid is {}, redirecting to login URL {}", idpid,
					loginurl);

			// Use nosso login
			tracker.setStatus(Status.LOGIN_PAGE);

			resp.setHeader("cache-control",
					"no-cache, no-store, must-revalidate");

			ProgressLogger.log("Redirecting to login", tracker);
			resp.sendRedirect(loginurl);
		} else {
			// IdP id >= 0, an IdP has been selected.
			// pass through the remaining parameters HTML-encoded
			Enumeration<?> paramNames = req.getParameterNames();
			// Parameters other than redirectTo, idp, tracker and saveIdpSelection are forwarded,
			// with both name and value HTML-encoded. getParameter yields only the first value of a
			// repeated parameter.
			Map<String, String> paramMap = new HashMap<>();
			while (paramNames.hasMoreElements()) {

				String paramName = (String) paramNames.nextElement();
				String encodedParamName = Encode.forHtml(paramName);

				if (paramName.equals(REDIRECT_TO) == false
						&& paramName.equals("idp") == false
						&& paramName.equals("tracker") == false
						&& paramName.equals(SAVE_IDP_SELECTION) == false) {

					String paramValue = req.getParameter(paramName);
					String encodedParamValue = Encode.forHtml(paramValue);
					tracker.add(logger, Level.DEBUG,
							"Passing through encoded parameter {}, encoded value '{}'",
							encodedParamName, encodedParamValue);
					paramMap.put(encodedParamName, encodedParamValue);
				}
			}

			// An id that matches no configuration, such as 0 or an unknown 99, falls back to the
			// first running configuration; only an empty configuration ends in an error.
			CommonRunningIdpConfiguration idpConfig = runningConfiguration
					.getRunningIdpConfiguration(idpid);

			if (idpConfig == null) {

				logger.debug("Using default IdP configuration");
				// IdP not found, no config selected
				idpConfig = runningConfiguration
						.getFirstRunningIdpConfiguration();

				if (idpConfig == null) {
					sendError(resp, null,
							"Initiating SAML Single Sign on failed, no valid IDP configuration available.",
							null);
					return;
				}
			}

			// Only the SAML branch sets IN_PROGRESS here. Unlike the SAML branch, the OIDC and
			// OAuth2 branches catch any Exception.
			if (idpConfig.getProtocolType() == ProtocolType.SAML) {

				try {
					tracker.setProtocolType(ProtocolType.SAML);
					tracker.setStatus(Status.IN_PROGRESS);

					samlWrapper.initiateLogin(req, resp, idpConfig.getIdpId(),
							originalUrl, paramMap,
							samlSsoService.getAbsoluteSsoURL(), tracker);

				} catch (SAMLWrapperException e) {
					tracker.setStatus(Status.FAILED);
					tracker.add(e);
					sendError(resp, null,
							"Initiating SAML Single Sign on failed: "
									+ e.getMessage(),
							e);
				}

			} else if (idpConfig.getProtocolType() == ProtocolType.OIDC) {

				try {
					tracker.setProtocolType(ProtocolType.OIDC);

					OidcService.initiateLogin(
							(OidcRunningIdpConfiguration) idpConfig, resp,
							samlSsoService.getAbsoluteBaseUrl(), tracker);

				} catch (Exception e) {
					tracker.setStatus(Status.FAILED);
					tracker.add(e);
					sendError(resp, null,
							"Initiating OIDC Single Sign on failed: "
									+ e.getMessage(),
							e);
				}

			} else if (idpConfig.getProtocolType() == ProtocolType.OAU2) {

				try {
					tracker.setProtocolType(ProtocolType.OAU2);

					OAuth2SpecificHelpers.initiateLogin(
							(OAuth2RunningIdpConfiguration) idpConfig, resp,
							samlSsoService.getAbsoluteBaseUrl(), tracker);

				} catch (Exception e) {
					tracker.setStatus(Status.FAILED);
					tracker.add(e);
					sendError(resp, null,
							"Initiating OAuth2/Social Login failed: "
									+ e.getMessage(),
							e);
				}

			} else {

				// Reached only for a protocol type outside the three handled above.
				sendError(resp, null,
						"Unknown Idp config encountered, was: "
								+ idpConfig.getClass(),
						null);

			}

		}

	}

	/**
	 * Renders the page where the user enters an email address to find an IdP. The redirect target
	 * is URL-encoded once here and reused in every URL built below, and the selectedidp cookie is
	 * overwritten with an empty value.
	 */
	private void sendIdpSelectionByEmailPage(HttpServletResponse resp,
			String originalUrl, int idpFromCookie, AuthenticationTracker tracker)
			throws IOException {

		tracker.add(logger, Level.DEBUG, "Sending IdP selection by email page");

		ProgressLogger.log("Sending IdP by email page", tracker);
		tracker.setStatus(Status.IDP_SELECTION);
		originalUrl = java.net.URLEncoder.encode(originalUrl, UTF8);

		// Reset the cookie on the idp selection page
		String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false,
				samlSsoService.getRelativeCanonicalBaseUrl());

		resp.addHeader(SET_COOKIE, setCookieString);

		logger.debug("sendIdpSelectionByEmailPage() - New selectedIdp cookie was just set: {}",
				setCookieString);

		Map<String, Object> ctx = new HashMap<String, Object>();

		// Contains the literal IDPID in place of a numeric id, while lastSsourl below carries the
		// remembered id, which is 0 when there is none.
		String ssourl = this.samlSsoService.getRelativeInitiateSSOUrl()
				+ "?tracker=" + tracker.getTrackerId() + "&idp=IDPID"
				+ "&redirectTo=" + originalUrl;

		String lastSsourl = this.samlSsoService.getRelativeInitiateSSOUrl()
				+ "?tracker=" + tracker.getTrackerId() + "&idp=" + idpFromCookie
				+ "&redirectTo=" + originalUrl;

		String loginUrl = generateNossoLoginUrlForIdpSelectionPage(originalUrl);

		// With nosso login disabled, the password link is empty and no login URL is given to the
		// template.
		if (runningConfiguration.isNossoEnabled()) {
			ctx.put(LOGINURL, loginUrl);
			ctx.put(PASSWORD_LINK, loginUrl);
		} else {
			ctx.put(PASSWORD_LINK, "");
		}

		// Hook into the page script for this template with custom JS
		if (runningConfiguration.getIdpByEmailPageJavaScript() != null
				&& !runningConfiguration.getIdpByEmailPageJavaScript().trim()
						.isEmpty()) {
			ctx.put("pageScript",
					runningConfiguration.getIdpByEmailPageJavaScript());
		}

		ctx.put("ssourl", ssourl);
		ctx.put("lastSsourl", lastSsourl);
		ctx.put("lastidp", idpFromCookie);
		// Map into JS as JSON string
		ctx.put("emailDomainMap", "{\"__emailDomainCheck\":\""
				+ this.samlSsoService.getRelativeBaseUrl()
				+ "/rest/samlsso-admin/1.0/idpByEmail/\"}");
		ctx.put("checkEmailDomainUrl",
				this.samlSsoService.getRelativeBaseUrl()
						+ "/rest/samlsso-admin/1.0/idpByEmail/");

		resp.setContentType("text/html;charset=utf-8");

		String template = this.runningConfiguration.getIdpByEmailPageTemplate();
		String result = renderer.renderFragment(template, ctx);

		// Runs after rendering on the whole output, so markup passed in the context ends up
		// unescaped in the response.
		result = com.priritor.atlasplugins.samlsso.Utils.unescapeHTML(result);

		if (logger.isDebugEnabled()) {
			logger.debug("### Rendered IdP by Email page: {}", result);
		}

		ProgressLogger.log("Writing to response", tracker);
		resp.getWriter().write(result);

	}

	/**
	 * Renders the IdP list page. There is one entry per running configuration, each with its own
	 * initiate URL that carries the tracker id, the IdP id and the encoded redirect target. The
	 * entry whose id equals idpFromCookie is also exposed as the selected one.
	 */
	private void sendIdpSelectionPage(HttpServletResponse resp,
			String originalUrl, int idpFromCookie, AuthenticationTracker tracker)
			throws IOException {

		tracker.add(logger, Level.DEBUG, "Sending IdP selection page");

		ProgressLogger.log("Sending IdP selection page", tracker);
		tracker.setStatus(Status.IDP_SELECTION);
		// Encoded once so it can sit as a query value in every per-IdP URL below.
		originalUrl = java.net.URLEncoder.encode(originalUrl, UTF8);

		// Reset the cookie on the idp selection page
		String setCookieString = getCookieHeaderString("", samlSsoService.isHttps(), false,
				samlSsoService.getRelativeCanonicalBaseUrl());

		resp.addHeader(SET_COOKIE, setCookieString);

		logger.debug("sendIdpSelectionPage() - New selectedIdp cookie was just set: {}", setCookieString);

		String fragment = runningConfiguration.getIdpSelectionPageTemplate();

		Map<String, Object> ctx = new HashMap<String, Object>();

		String loginUrl = generateNossoLoginUrlForIdpSelectionPage(originalUrl);

		if (runningConfiguration.isNossoEnabled()) {
			ctx.put(LOGINURL, loginUrl);
			ctx.put(PASSWORD_LINK, loginUrl);
		} else {
			ctx.put(PASSWORD_LINK, "");
		}
		ctx.put("ssourl", this.samlSsoService.getRelativeInitiateSSOUrl());

		// Place information about the selected IdP at the top

		String idpUrlFromCookie = null;
		String nameFromCookie = null;
		String descriptionFromCookie = null;

		List<IdPForSelection> selectionList = new ArrayList<IdPForSelection>();
		for (CommonRunningIdpConfiguration current : runningConfiguration
				.getRunningIdPConfigurations()) {

			String idpurl = this.samlSsoService.getRelativeInitiateSSOUrl()
					+ "?tracker=" + tracker.getTrackerId() + "&idp="
					+ current.getId() + "&redirectTo=" + originalUrl;
			IdPForSelection idPForSelection = new IdPForSelection(idpurl,
					current.getName(),
					current.getDescription(), String.valueOf(current.getId()));

			selectionList.add(idPForSelection);

			// When no id matches, the selected fields stay null and idpSelected is false.
			if (current.getId() == idpFromCookie) {
				idpUrlFromCookie = idpurl;
				nameFromCookie = current.getName();
				descriptionFromCookie = current.getDescription() == null ? ""
						: current.getDescription();
			}

		}
		ctx.put("idps", selectionList);
		ctx.put("trackerId", tracker.getTrackerId());
		// Decoded back to the plain URL and then HTML-encoded for display, unlike the URL-encoded
		// form used in the links.
		ctx.put(REDIRECT_TO,
				Encode.forHtml(URLDecoder.decode(originalUrl, UTF8)));
		ctx.put("selectedUrl", idpUrlFromCookie);
		ctx.put("selectedName", nameFromCookie);
		ctx.put("selectedDescription", descriptionFromCookie);
		ctx.put("idpSelected", idpUrlFromCookie != null);

		tracker.add(logger, Level.DEBUG, "Last selected idp is {}",
				nameFromCookie);

		resp.setContentType("text/html;charset=utf-8");
		String result = renderer.renderFragment(fragment, ctx);

		result = com.priritor.atlasplugins.samlsso.Utils.unescapeHTML(result);
		ProgressLogger.log("Writing to response", tracker);
		resp.getWriter().write(result);

	}

	/**
	 * Expects an already URL-encoded redirect target, as both selection pages pass.
	 */
	@Nonnull
	private String generateNossoLoginUrlForIdpSelectionPage(
			String originalUrl) {
		String loginUrl = this.samlSsoService.getRelativeNossoLoginPageUrl()
				+ OS_DESTINATION_PART + originalUrl;

		// A Service Desk portal target goes to the customer login instead:
		// "%2Fservicedesk%2Fcustomer%2Fportal%2F1" becomes destination "portal%2F1", since the
		// first "%2Fservicedesk%2Fcustomer%2F" is removed.
		if (samlSsoService.isJiraServiceDesk()
				&& originalUrl.contains("%2Fportal%2")) {
			loginUrl = samlSsoService.getRelativeBaseUrl()
					+ "/servicedesk/customer/user/login?nosso&destination="
					+ originalUrl.replaceFirst("%2Fservicedesk%2Fcustomer%2F",
							"");

		}
		return loginUrl;
	}

	/**
	 * Returns the Header string to instruct the client to set a Cookie in its
	 * session.
	 * 
	 * @param selectedIdp
	 *            The ID of the selected IdP
	 * @param isHTTPS
	 *            True if the webapp is being access via SSL/HTTPS
	 * @param isExpired
	 *            True to produce an already expired cookie
	 * @param path
	 *            The cookie path
	 * @return The value for the Set-Cookie header
	 */
	private static String getCookieHeaderString(String selectedIdp,
			boolean isHTTPS, boolean isExpired, String path) {

		// A new formatter is made on each call; SimpleDateFormat instances are not thread-safe, so
		// one shared instance would need locking.
		DateFormat dateFormatGMT = new SimpleDateFormat(
				"E, dd MMM yyyy HH:mm:ss z");
		dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		String expireDateGMTString;

		// Every call in this class passes false, so the epoch date is never produced here.
		if (isExpired) {
			Date expireDate = new Date(0);
			expireDateGMTString = dateFormatGMT.format(expireDate);
		} else {
			Date expireDate = new Date(
					System.currentTimeMillis() + IDP_COOKIE_LIFETIME_MILLIS);
			expireDateGMTString = dateFormatGMT.format(expireDate);
		}

		// Max-Age and Expires both carry the lifetime; browsers that support Max-Age give it
		// precedence.
		String maxAgeString = "0";
		if (!isExpired)
			maxAgeString = String.valueOf(IDP_COOKIE_LIFETIME);

		// isSecureString, e.g. "Secure; " when using HTTPS (= SSL)
		String isSecureString = " Secure; ";
		if (!isHTTPS)
			isSecureString = "";

		// Build the content of the Cookie response header
		return IDP_COOKIE_NAME + "=" + selectedIdp + ";path=" + path
				+ "; Max-Age=" + maxAgeString + " ;Expires="
				+ expireDateGMTString + " ; " + isSecureString + "HttpOnly";
	}

}
