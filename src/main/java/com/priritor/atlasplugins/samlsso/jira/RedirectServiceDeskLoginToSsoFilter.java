/*
 * Decides, for each request it filters, whether to pass it on, run SAML single logout, or redirect
 * the browser to the SSO servlet. doFilter works through a fixed order of checks: the request
 * attribute guard, nosso and auth_fallback parameters, login referer, destination, user agent,
 * non-SSO destinations, existing login, configuration switch, portal list and license. It passes
 * the request on at the first check that applies. A logout=true request carrying a service desk
 * SSO cookie has the cookie's four fields handed to SAMLWrapper with the logout handler built in
 * the constructor. Failing that, the cookies are cleared and the browser goes to the logged-out
 * page. Every other request is redirected to /plugins/servlet/samlsso with a URL-encoded service
 * desk path; a regex timeout renders the error page instead.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.userauth.JiraServiceDeskLogoutHandler;
import com.priritor.atlasplugins.samlsso.servlet.ServletUtil;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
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

/**
 * This filter handles the initial redirection and logout.
 */
@JiraComponent
public class RedirectServiceDeskLoginToSsoFilter implements Filter {

  private static final Logger logger = LoggerFactory.getLogger(RedirectServiceDeskLoginToSsoFilter.class);

  /**
   * Request attribute key set on the first pass, so a request that reaches this filter again
   * within the same request goes straight to the chain. Prefixing it with the class name keeps it
   * apart from other filters' attributes.
   */
  private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName() + "_already_filtered";
  /**
   * Used to build destinations, to detect login referers and to strip configured non-SSO
   * destinations. The trailing slash matters because one branch drops it before appending a value
   * that already starts with "/".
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

  /**
   * Must match the whole request URI, for example /servicedesk/customer/portal/7/user/login, with
   * group 1 holding the digits of the portal id.
   */
  private static final Pattern PORTAL_PATTERN = Pattern.compile("/servicedesk/customer/portal/(\\d+)/user/login");

  @Autowired
  public RedirectServiceDeskLoginToSsoFilter(final SamlSsoService samlSsoService, final LicenseChecker licenseChecker, final RunningConfiguration pluginConfiguration, final SAMLWrapper samlWrapper, final AuthenticationTrackerRepository trackerRepository, @ComponentImport final TemplateRenderer templateRenderer) {

    this.samlSsoService = samlSsoService;
    this.licenseChecker = licenseChecker;
    this.pluginConfiguration = pluginConfiguration;
    this.samlWrapper = samlWrapper;
    this.trackerRepository = trackerRepository;
    this.templateRenderer = templateRenderer;

    // Built once from the same service and configuration, and passed to SAMLWrapper on every
    // single logout.
    logoutHandler = new JiraServiceDeskLogoutHandler(samlSsoService, pluginConfiguration);

  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {

    // The attribute is set before any other check, so requests that are passed through are marked
    // too.
    if (req.getAttribute(ALREADY_FILTERED) != null) {
      // prevent loops when redirecting
      chain.doFilter(req, res);
      return;
    } else {
      req.setAttribute(ALREADY_FILTERED, "yes");
    }

    final HttpServletRequest request = (HttpServletRequest) req;
    final String requestURI = request.getRequestURI();
    // Only the presence of either parameter counts, not its value, and the bypass applies only
    // while nosso is enabled in the configuration.
    if ((req.getParameter("nosso") != null
            || req.getParameter("auth_fallback") != null)
            && pluginConfiguration.isNossoEnabled()) {

      logger.debug("found parameter nosso or auth_fallback in request, not redirecting");
      chain.doFilter(req, res);
      return;
    }

    // if the HTTP referer is a service desk login url, don't redirect
    // to avoid a redirect loop
    final String referer = request.getHeader("referer");
    final String loginUrlRegex = ".*" + SERVICE_DESK_PREFIX + ".*/login.*";
    try {
      if (referer != null && BoundedRegex.matches(loginUrlRegex, referer, samlSsoService.getRegexTimeout())) {
        logger.debug("Referer {} matches {}, not redirecting", referer, loginUrlRegex);
        chain.doFilter(req, res);
        return;
      }
    } catch (TimeoutExceededException e) {
      // On a regex timeout the error page is rendered and the request is neither passed on nor
      // redirected.
      ServletUtil.sendErrorHelper((HttpServletResponse) res, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
      return;
    }

    final String destination = req.getParameter(DESTINATION);
    // A plain substring test, so any destination containing "nosso" anywhere, such as
    // portal/1?nosso, skips the redirect.
    if (destination != null && destination.contains("nosso") && pluginConfiguration.isNossoEnabled()) {
      logger.debug("found nosso in destination parameter, not redirecting");
      chain.doFilter(req, res);
      return;
    }

    logger.debug("Nosso is not present");

    final String userAgentHeader = request.getHeader("user-agent");
    // Substring match against each configured agent; a missing user-agent header never matches,
    // and an empty list skips the loop.
    for (final String nonSsoUserAgent : pluginConfiguration.getNonSsoUserAgents()) {
      if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
        logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
        chain.doFilter(req, res);
        return;
      }
    }

    // Reused further down as the path that is finally encoded into the redirect.
    String destinationPath = req.getParameter(DESTINATION);
    if (destinationPath != null && !destinationPath.isEmpty()) {
      for (final String nonSsoDestination : pluginConfiguration.getNonSsoDestinations()) {
        // Only configured entries containing the prefix are tested; every occurrence of the prefix
        // is removed and the rest is used as a regex on the raw destination parameter, so
        // /servicedesk/customer/portal/3/.* is tested as portal/3/.* against a destination like
        // portal/3/create/10.
        if (nonSsoDestination.contains(SERVICE_DESK_PREFIX)) {
          // Service Desk link: strip the prefix and match the rest against the destination parameter
          final String nonSsoDestinationWithoutPrefix = nonSsoDestination.replace(SERVICE_DESK_PREFIX, "");
          try {
            if (BoundedRegex.matches(nonSsoDestinationWithoutPrefix, destinationPath, samlSsoService.getRegexTimeout())) {
              if (logger.isDebugEnabled()) {
                logger.debug("Not redirecting, this is a non-sso link url for Service Desk Portal: {}", StringUtil.sanitize(destinationPath));
              }
              chain.doFilter(req, res);
              return;
            }
          } catch (TimeoutExceededException e) {
            ServletUtil.sendErrorHelper((HttpServletResponse) res, null, null, samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
            return;
          }
        }
      }
    }

    // Checked only after all bypasses, so a logged-in user with nosso still reaches the chain
    // through the earlier branch.
    if (samlSsoService.isLoggedInUser(request)) {
      logger.debug("There is already a user logged in, nothing to do");
      chain.doFilter(req, res);
      return;
    }

    if (!pluginConfiguration.isRedirectServiceDeskLogin()) {
      logger.debug("ServiceDesk login redirection is disabled, not redirecting");
      chain.doFilter(req, res);
      return;
    }

    // An empty list redirects every portal; a non-empty list also requires the URI to be a portal
    // login URL with a listed id.
    if (!pluginConfiguration.getServiceDeskPortalsToRedirect().isEmpty()) {
      // filter by portal id is enabled
      final String portalId = readPortalFromURI(requestURI);
      if (portalId == null) {
        logger.warn("Found no portal id in {}, not redirecting", requestURI);
        chain.doFilter(req, res);
        return;
      }

      if (!pluginConfiguration.getServiceDeskPortalsToRedirect().contains(portalId)) {
        logger.debug("Portal {} is not listed as portal to redirect, not redirecting.", portalId);
        chain.doFilter(req, res);
        return;
      }
    }

    // The license is checked only once a redirect or logout is about to happen; when it is invalid
    // the request passes through unchanged.
    final LicenseStatus licenseStatus = licenseChecker.checkLicense();
    if (!licenseStatus.isLicensed()) {
      logger.error("Not redirecting, license is not valid: {}", licenseStatus.getMessage());
      chain.doFilter(req, res);
      return;
    }

    final HttpServletRequest httpReq = (HttpServletRequest) req;
    final HttpServletResponse httpRes = (HttpServletResponse) res;

    if (logger.isDebugEnabled()) {
      logger.debug("Request URL is {}", httpReq.getRequestURL().append("?").append(httpReq.getQueryString()));
    }

    // The logout branch runs only when the parameter is exactly "true".
    if (httpReq.getParameter("logout") != null && httpReq.getParameter("logout").equals("true")) {
      // this is a logout request
      final Cookie[] cookies = httpReq.getCookies();
      if (cookies == null) {
        logger.debug("logout parameter is present, but no cookies are set, assuming this is not a SAML logout, not redirecting");
        chain.doFilter(req, res);
        return;
      }
      Cookie sdCookie = null;
      String sdCookieValue = null;
      // A V2 cookie ends the loop, so it wins over any V1 cookie; a V1 cookie is remembered but
      // the loop goes on, and with several V1 cookies the last one is kept.
      for (final Cookie cookie : cookies) {
        if (cookie.getName().equals("JiraSDSamlssoLogin")) {
          // this is the version 1 cookie without proper URL encoding
          sdCookie = cookie;
          sdCookieValue = sdCookie.getValue();
        } else if (cookie.getName().equals("JiraSDSamlssoLoginV2")) {
          // this is version 2 cookie with URL encoding
          sdCookie = cookie;
          if (sdCookie.getValue() != null) {
            // the value may be null, so check before decoding
            sdCookieValue = URLDecoder.decode(sdCookie.getValue(), UTF_8);
          }
          break;
        }
      }

      if (sdCookie != null) {
        logger.debug("SDCOOKIE is present, assuming this is a SAML logout");
        if (sdCookieValue != null) {
          // The cookie holds sessionIndex###nameId###idpId###trackerId, for example
          // abc###alice###idp1###t42 giving four parts; split drops trailing empty strings, so an
          // empty tracker id yields three parts and no logout.
          final String[] splitted = sdCookieValue.split("###");
          if (splitted.length == 4) {
            final String sessionIndex = splitted[0];
            final String nameId = splitted[1];
            final String idpId = splitted[2];
            final String trackerid = splitted[3];
            // The tracker is looked up by the id taken from the cookie and handed to the single
            // logout call.
            final AuthenticationTracker tracker = trackerRepository.get(trackerid, true);
            try {
              // On success SAMLWrapper has written the response, so the method returns without
              // calling the chain.
              samlWrapper.initiateSingleLogout(httpReq, httpRes, logoutHandler, tracker, sessionIndex, nameId, idpId);
              return;
            } catch (Exception e) {
              ServletUtil.sendErrorHelper((HttpServletResponse) res, null, "Single Logout failed", samlSsoService.getRelativeNossoLoginPageUrl(), samlSsoService.getRelativeInitiateSSOUrl(), e, pluginConfiguration.getErrorPageTemplate(), templateRenderer);
              return;
            }
          } else if (logger.isErrorEnabled()) {
            logger.error("Splitted cookie value {} has unexpected length {}, not performing single logout", StringUtil.sanitize(sdCookieValue), splitted.length);
          }
        } else {
          logger.error("Cookie value is null, not performing single logout");
        }
        // in any case, remove cookie and redirect to the logged out page
        final Cookie clearCookieUnencoded = new Cookie("JiraSDSamlssoLogin", "");
        clearCookieUnencoded.setMaxAge(0);
        clearCookieUnencoded.setPath("/");
        clearCookieUnencoded.setHttpOnly(true);
        clearCookieUnencoded.setSecure(samlSsoService.isHttps());
        httpRes.addCookie(clearCookieUnencoded);
        final Cookie clearCookie = new Cookie("JiraSDSamlssoLoginV2", "");
        clearCookie.setMaxAge(0);
        clearCookie.setPath("/");
        clearCookie.setHttpOnly(true);
        clearCookie.setSecure(samlSsoService.isHttps());
        httpRes.addCookie(clearCookie);
        // encode the login url for use as a query parameter
        final String loginPageParam = URLEncoder.encode(samlSsoService.getRelativeBaseUrl() + httpReq.getRequestURI().substring(httpReq.getContextPath().length()) + "?" + "nosso", UTF_8);
        httpRes.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        httpRes.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + "?loginurl=" + loginPageParam);
        return;

      } else {
        logger.debug("logout parameter is present, not redirecting");
        chain.doFilter(req, res);
        return;
      }
    }

    // not a logout parameter, redirect to SSO page
    final String destinationValue = httpReq.getParameter(DESTINATION);
    final boolean absolute = (httpReq.getParameter("absolute") != null && httpReq.getParameter("absolute").equals("true"));
    // No destination gives /servicedesk/customer/portal/1. Relative values "/portal/2" and
    // "portal/2" both become /servicedesk/customer/portal/2. With absolute=true, /jira/browse/X
    // and relative base /jira give /browse/X. The base URL is removed with replaceFirst, so it is
    // read as a regex.
    if (destinationValue == null) {
      logger.debug("No destination given, using {}portal/1", SERVICE_DESK_PREFIX);
      destinationPath = SERVICE_DESK_PREFIX + "portal/1";
    } else if (absolute) {
      if (destinationValue.startsWith("/")) {
        // starts with slash, so drop the relative base
        destinationPath = destinationValue.replaceFirst("^" + samlSsoService.getRelativeBaseUrl(), "");
      } else {
        destinationPath = destinationValue.replaceFirst("^" + samlSsoService.getAbsoluteBaseUrl(), "");
      }
    } else {
      if (destinationValue.startsWith("/")) {
        // starts with slash
        destinationPath = SERVICE_DESK_PREFIX.substring(0, SERVICE_DESK_PREFIX.length() - 1) + destinationValue;
      } else {
        destinationPath = SERVICE_DESK_PREFIX + destinationValue;
      }
    }

    // Encode here
    String encodedDestination = destinationPath;
    try {
      encodedDestination = URLEncoder.encode(destinationPath, UTF_8);
      if (logger.isDebugEnabled()) {
        logger.debug("Encoding destination from {} to {}",
            StringUtil.sanitize(destinationPath),
            StringUtil.sanitize(encodedDestination));
      }
    } catch (UnsupportedEncodingException e) {
      // this should not happen
      logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
    }

    // The canonical base URL is used here, while the logged-out redirect uses the relative page
    // URL; redirectTo carries the encoded service desk path.
    final String redirectDestination = samlSsoService.getCanonicalBaseUrl() + "/plugins/servlet/samlsso" + "?redirectTo=" + encodedDestination;

    // prevent caching of the redirect
    httpRes.setHeader("cache-control", "no-cache, no-store, must-revalidate");
    // The no-cache header set just before stops the browser from caching this redirect and
    // replaying it without running the filter.
    logger.debug("Redirecting to SSO: {}", redirectDestination);
    httpRes.sendRedirect(redirectDestination);
  }

  @Override
  public void init(final FilterConfig filterConfig){
    // intentionally empty, no init needed
  }

  @Override
  public void destroy() {
    // intentionally empty, no cleanup needed
  }


  @Nullable
  public static String readPortalFromURI(final String requestURI) {
    // Returns the digits only when the whole URI matches:
    // /servicedesk/customer/portal/12/user/login gives "12", while the same URI with a trailing
    // slash or a context path in front gives null.
    final Matcher matcher = PORTAL_PATTERN.matcher(requestURI);
    if (matcher.matches()) {
      return matcher.group(1);
    }

    return null;
  }


}
