/*
 * Redirects anonymous Service Desk customer requests to the plugin's SAML SSO servlet, or starts
 * SAML single logout when a Service Desk logout carries the plugin's login cookie. Each request
 * runs through exemptions in a fixed order: the nosso parameter, a Service Desk login referer,
 * nosso in the destination, configured user agents, configured non-SSO destinations, an existing
 * login, the redirect setting and the license. Any match hands the request to the rest of the
 * chain unchanged. A regex timeout renders the configured error page instead. Only requests that
 * pass every exemption are logged out or redirected, and those never reach the chain.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.userauth.JiraServiceDeskLogoutHandler;
import com.priritor.atlasplugins.samlsso.servlet.ServletUtil;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.boundedregex.BoundedRegex;
import de.priritor.boundedregex.TimeoutExceededException;
import de.priritor.licensechecker.LicenseChecker;
import de.priritor.licensechecker.LicenseStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class RedirectServiceDeskLoginToSsoFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(RedirectServiceDeskLoginToSsoFilter.class);
	
	/**
	 * Request attribute key, built from the class name so other filters' markers cannot collide
	 * with it.
	 */
	private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName()+ "_already_filtered";
	
	/**
	 * The trailing slash matters: it is part of the referer regex and is stripped or kept when
	 * destinations are built below.
	 */
	private static final String SERVICE_DESK_PREFIX = "/servicedesk/customer/";
	private static final String DESTINATION = "destination";
	private static final String UTF_8 = "UTF-8";

	private final SamlSsoService samlSsoService;
	private final RunningConfiguration pluginConfiguration;
	private final LicenseChecker licenseChecker;
	private final SAMLWrapper samlWrapper;
    private final JiraServiceDeskLogoutHandler logoutHandler;
    private final AuthenticationTrackerRepository trackerRepository;
    private final TemplateRenderer templateRenderer;
	
	@Autowired
	public RedirectServiceDeskLoginToSsoFilter(SamlSsoService samlSsoService, LicenseChecker licenseChecker, RunningConfiguration pluginConfiguration, SAMLWrapper samlWrapper, AuthenticationTrackerRepository trackerRepository, @ComponentImport TemplateRenderer templateRenderer) {
		this.samlSsoService = samlSsoService;
		this.licenseChecker = licenseChecker;
		this.pluginConfiguration = pluginConfiguration;
		this.samlWrapper = samlWrapper;
		this.trackerRepository = trackerRepository;
		this.templateRenderer = templateRenderer;
		this.logoutHandler = new JiraServiceDeskLogoutHandler(samlSsoService, pluginConfiguration);
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// The marker lives on the request, so if the filter is invoked again for the same request
		// it passes straight through instead of redirecting twice.
		if (req.getAttribute(ALREADY_FILTERED) != null){
			chain.doFilter(req, res);
			return;
		}

		req.setAttribute(ALREADY_FILTERED, "yes");
		
		HttpServletRequest request = (HttpServletRequest) req;

		// The nosso parameter is honoured only when the configuration enables it; otherwise it is
		// ignored and the remaining checks run.
		if (req.getParameter("nosso") != null && pluginConfiguration.isNossoEnabled()) {
			logger.debug("found parameter nosso in request, not redirecting");
			chain.doFilter(req, res);
			return;
		}
		
		String referer = request.getHeader("referer");
		final String loginUrlRegex = ".*" + SERVICE_DESK_PREFIX + ".*/login.*";

		try {
			// Requests coming from a Service Desk login page pass through, so that page keeps
			// working without SSO.
			if (referer != null && BoundedRegex.matches(loginUrlRegex, referer, this.samlSsoService.getRegexTimeout())) {
				logger.debug("Referer {} matches {}, not redirecting", referer, loginUrlRegex);
				chain.doFilter(req, res);
				return;
			}
		} catch (TimeoutExceededException e) {
			// The regex evaluation timed out; show the error page.
			ServletUtil.sendErrorHelper((HttpServletResponse)res, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
			return;
		}

		String destination = req.getParameter(DESTINATION);
		// Any occurrence of "nosso" inside the destination value counts, not only a parameter
		// name.
		if (destination != null && destination.contains("nosso") && pluginConfiguration.isNossoEnabled()) {
			logger.debug("found nosso in destination parameter, not redirecting");
			chain.doFilter(req, res);
			return;
		}
		
		logger.debug("Nosso is not present");
		

        String userAgentHeader = request.getHeader("user-agent");
        // Each configured entry is a substring test; a request without a user-agent header never
        // matches one.
        for (String nonSsoUserAgent : this.pluginConfiguration.getNonSsoUserAgents()) {
        	if (userAgentHeader == null || !userAgentHeader.contains(nonSsoUserAgent))
        		continue;
        	
        	logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
            chain.doFilter(req, res);
            return;
        }
        
        String destinationPath = req.getParameter(DESTINATION);
        if(destinationPath != null && !destinationPath.isEmpty()){
            // Only entries containing the Service Desk prefix apply here. The prefix is removed
            // and the rest is used as a pattern against the raw destination parameter, so
            // "/servicedesk/customer/portal/2.*" is tested as "portal/2.*".
            for (String nonSsoDestination : pluginConfiguration.getNonSsoDestinations())
            {
            	if (!nonSsoDestination.contains(SERVICE_DESK_PREFIX)) {
            		continue;
            	}
            	nonSsoDestination = nonSsoDestination.replace(SERVICE_DESK_PREFIX, "");
            	
            	try {
					if(BoundedRegex.matches(nonSsoDestination, destinationPath, this.samlSsoService.getRegexTimeout())){
					    logger.debug("Not redirecting, this is a non-sso link url for Service Desk Portal: {}", destinationPath);
					    chain.doFilter(req, res);
					    return;
					}
				} catch (TimeoutExceededException e) {
					// The regex evaluation timed out; show the error page.
					ServletUtil.sendErrorHelper((HttpServletResponse)res, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
					return;
				}
            }
         }
        
		// Checked after the cheaper exemptions; a logged-in user is never redirected or logged out
		// here.
		if (samlSsoService.isLoggedInUser(request)) {
			logger.debug("There is already a user logged in, nothing to do");
			chain.doFilter(req, res);
			return;
		}
	
		if (!pluginConfiguration.isRedirectServiceDeskLogin()) {
			logger.debug("ServiceDesk login redirection is disabled, not redirecting");
			chain.doFilter(req,res);
			return;
		}
		
		// Last gate before any redirect or logout; an unlicensed plugin leaves the normal Jira
		// login in place.
		LicenseStatus lcheck = licenseChecker.checkLicense();
		if (!lcheck.isLicensed()) {
			logger.error("Not redirecting, license is not valid: {}", lcheck.getMessage());
			chain.doFilter(req,res);
			return;
		}

		HttpServletRequest httpReq = (HttpServletRequest) req;
		HttpServletResponse httpRes = (HttpServletResponse) res;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Request URL is {}", httpReq.getRequestURL().append("?").append(httpReq.getQueryString()));
		}		
	
		// Only the exact value "true" starts the logout handling; other values fall through to the
		// SSO redirect.
		if (httpReq.getParameter("logout") != null && httpReq.getParameter("logout").equals("true")) {
			Cookie [] cookies = httpReq.getCookies();

			// Without any cookies there is no plugin login cookie to prove a SAML session, so Jira
			// handles the logout itself.
			if (cookies == null) {
				logger.debug("logout parameter is present, but no cookies are set, assuming this is not a SAML logout, not redirecting");
				chain.doFilter(req,res);
				return;
			}

			Cookie sdCookie = null;
			String sdCookieValue = null;
			for (Cookie cookie : cookies) {
				// The plain cookie value is used as is. The V2 value is URL-decoded and ends the
				// loop, so V2 wins when it comes first. A V2 cookie with a null value keeps any
				// plain value already read.
				if (cookie.getName().equals("JiraSDSamlssoLogin")) {
					sdCookie = cookie;
					sdCookieValue = sdCookie.getValue();
				} else if (cookie.getName().equals("JiraSDSamlssoLoginV2")) {
					// the V2 cookie value is URL encoded and takes precedence
					sdCookie = cookie;
					if (sdCookie.getValue() != null) {
						sdCookieValue = URLDecoder.decode(sdCookie.getValue(), UTF_8);
					}
					break;
				}
			}

			if (sdCookie != null) {
				logger.debug("SDCOOKIE is present, assuming this is a SAML logout");

				if (sdCookieValue != null) {
					// Expected layout is sessionIndex###nameId###idpId###trackerId, e.g.
					// "s1###n1###idp1###t9". String.split drops trailing empty parts, so an empty
					// tracker id yields three parts and is rejected.
					String[] splitted = sdCookieValue.split("###");
					if (splitted.length == 4) {
						String sessionIndex = splitted[0];
						String nameId = splitted[1];
						String idpId = splitted[2];
						String trackerid = splitted[3];

						AuthenticationTracker tracker = trackerRepository.get(trackerid, true);

						try {
							samlWrapper.initiateSingleLogout(httpReq, httpRes, logoutHandler, tracker,
									sessionIndex, nameId, idpId);
							// The filter returns without calling the chain, leaving the response
							// to the single logout call.
							return;
						} catch (Exception e) {
							ServletUtil.sendErrorHelper((HttpServletResponse)res, null, "Single Logout failed", samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
							return;
						}

					} else {
						if (logger.isErrorEnabled()) {
							// The cookie value goes through the utility before logging, not
							// straight into the log line.
							logger.error("Splitted cookie value {} has unexpected length {}, not performing single logout", Utils.replacePatternBreakingCharacters(sdCookieValue), splitted.length);
						}
					}
				} else {
					logger.error("Cookie value is null, not performing single logout");
				}
				
				// We reach this point if the single logout above did not happen,
				// so we remove the cookies.
				Cookie clearCookieUnencoded = new Cookie("JiraSDSamlssoLogin", "");
				clearCookieUnencoded.setMaxAge(0);
				clearCookieUnencoded.setPath("/");
				clearCookieUnencoded.setHttpOnly(true);
				clearCookieUnencoded.setSecure(samlSsoService.isHttps());
				httpRes.addCookie(clearCookieUnencoded);

				Cookie clearCookie = new Cookie("JiraSDSamlssoLoginV2", "");
				clearCookie.setMaxAge(0);
				clearCookie.setPath("/");
				clearCookie.setHttpOnly(true);
				clearCookie.setSecure(samlSsoService.isHttps());
				httpRes.addCookie(clearCookie);

				// Builds the login link for the logged-out page. With context "/jira", relative
				// base "/jira" and URI "/jira/servicedesk/customer/user/login", it becomes
				// "/jira/servicedesk/customer/user/login?nosso", URL-encoded as one parameter.
				String loginPageParam = URLEncoder.encode(samlSsoService.getRelativeBaseUrl() + httpReq.getRequestURI().substring(httpReq.getContextPath().length()) + "?nosso", UTF_8);
				httpRes.setHeader("cache-control", "no-cache, no-store, must-revalidate");
				httpRes.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + "?loginurl=" + loginPageParam);
			
			
				return;
			} else {
				logger.debug("logout parameter is present, not redirecting");
				chain.doFilter(req,res);
				return;
			}
		}

        String destinationValue = httpReq.getParameter(DESTINATION);
        
        // Only the exact value "true" sets absolute. If absolute, the base URL is stripped from
        // the front. If not, "/portal/3" becomes "/servicedesk/customer/portal/3", and "portal/3"
        // gets the full prefix with its slash. The base URLs are used as regex patterns in
        // replaceFirst.
        boolean absolute = (httpReq.getParameter("absolute") != null && httpReq.getParameter("absolute").equals("true")) ? true : false;
        
        if (destinationValue == null) {
        	// No destination given. We use a default value.
        	logger.debug("No destination given, using /servicedesk/customer/portal/1");
        	destinationPath = "/servicedesk/customer/portal/1";
        } else if (absolute) {
        	// strip the base URL from the destination

        	if (destinationValue.startsWith("/")) {
        		// interpret as relative URL 
            	destinationPath = destinationValue.replaceFirst("^" + samlSsoService.getRelativeBaseUrl(), "");
        	} else {
        		// interpret as absolute URL
        		destinationPath = destinationValue.replaceFirst("^" + samlSsoService.getAbsoluteBaseUrl(), "");
        	}

        } else if (destinationValue.startsWith("/")) {
        	// Not absolute and destination starts with "/". We add /servicedesk/customer in front of destination
        	destinationPath = SERVICE_DESK_PREFIX.substring(0, SERVICE_DESK_PREFIX.length()-1) + destinationValue;
        } else {
        	// Not absolute and destination does not start with "/". 
        	destinationPath = SERVICE_DESK_PREFIX + destinationValue;
        }
        
    	// Falls back to the unencoded path if encoding throws.
    	String encodedDestination = destinationPath;

        try {
			// Encoding keeps the path and any query of its own inside the single redirectTo value,
			// e.g. "/servicedesk/customer/portal/1" becomes
			// "%2Fservicedesk%2Fcustomer%2Fportal%2F1".
			encodedDestination = URLEncoder.encode(destinationPath, UTF_8);
			logger.debug("Encoding destination from {} to {}", destinationPath, encodedDestination);
		} catch (UnsupportedEncodingException e) {
			logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
		}
		
		String redirectDestination = samlSsoService.getCanonicalBaseUrl() 
				+ "/plugins/servlet/samlsso" 
				+ "?redirectTo=" + encodedDestination;

		// Stops browsers and proxies from caching the redirect, so each later visit is checked
		// again.
		httpRes.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		
		logger.debug("Redirecting to SSO: {}", redirectDestination);
		httpRes.sendRedirect(redirectDestination);
		return;
	}

	/**
	 * No setup is needed; all collaborators come through the constructor.
	 */
	@Override
	public void init(FilterConfig config) {

	}
	
	@Override
	public void destroy() {

	}

}
