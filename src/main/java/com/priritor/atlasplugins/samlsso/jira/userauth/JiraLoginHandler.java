/*
 * Completes a SAML login in Jira once the shared handler has resolved the principal. doLogin first
 * sets a cookie carrying the session index, name id, IdP id and tracker id. If the user record was
 * just modified, it redirects back to the SSO servlet with a fresh token. Otherwise it asks the
 * authenticator hook to establish the session and redirects to the requested URL, after routing
 * dashboard URLs through the plugin's dashboard servlet and truncating or replacing malformed
 * URLs. The tracker ends as FAILED or LOGGED_IN to match the outcome.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraLoginHandler extends AuthenticatorHookBasedLoginHandler {

  private static final Logger logger = LoggerFactory.getLogger(JiraLoginHandler.class);

  private final AuthenticatorHook authenticatorHook;
  private final SamlSsoService samlSsoService;

  /**
   * This handler never writes a cookie with this name; the logout handler clears it alongside
   * SDCOOKIENAME.
   */
  public static final String SDCOOKIENAME_UNENCODED = "JiraSDSamlssoLogin";
  public static final String SDCOOKIENAME = "JiraSDSamlssoLoginV2";
  /**
   * Placed between the four fields of the cookie value before the whole string is URL-encoded.
   */
  public static final String COOKIEVALUESEPARATOR = "###";

  @Autowired
  public JiraLoginHandler(
      JiraSamlSsoService samlSsoService,
      AdditionalAuthenticationService additionalAuthenticationService,
      AuthenticatorHook authenticatorHook,
      PrincipalProvider principalProvider,
      RunningConfiguration pluginConfiguration,
      @ComponentImport TemplateRenderer templateRenderer) {
    super(
        samlSsoService,
        additionalAuthenticationService,
        authenticatorHook,
        principalProvider,
        pluginConfiguration,
        templateRenderer);
    this.authenticatorHook = authenticatorHook;
    this.samlSsoService = samlSsoService;
  }

  @Override
  public void doLogin(
      HttpServletRequest req,
      HttpServletResponse resp,
      PrincipalAndModified principalAndModified,
      String redirectUrl,
      AuthenticationTracker tracker,
      String sessionIndex,
      String nameId,
      String idpId)
      throws LoginHandlerException, IOException {

    // For example, sessionIndex "s1", nameId "alice", idpId "idp" and tracker id "t9" join to
    // "s1###alice###idp###t9". URL-encoded, this becomes
    // "s1%23%23%23alice%23%23%23idp%23%23%23t9".
    String cookieValue =
        URLEncoder.encode(
            sessionIndex
                + JiraLoginHandler.COOKIEVALUESEPARATOR
                + nameId
                + JiraLoginHandler.COOKIEVALUESEPARATOR
                + idpId
                + JiraLoginHandler.COOKIEVALUESEPARATOR
                + tracker.getTrackerId(),
            "UTF-8");
    logger.debug(
        "Cookie value {} length is {} chars and {} bytes",
        cookieValue,
        cookieValue.length(),
        cookieValue.getBytes().length);
    // store the session index, name id and idp id in a cookie
    logger.debug("Adding Servicedesk-Cookie {}", JiraLoginHandler.SDCOOKIENAME);
    // Path "/" makes the cookie visible on every path of the host. The Secure flag follows whether
    // the service reports HTTPS.
    Cookie cookie = new Cookie(JiraLoginHandler.SDCOOKIENAME, cookieValue);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(samlSsoService.isHttps());
    resp.addCookie(cookie);

    Principal principal = principalAndModified.getPrincipal();
    // A just-modified user is not logged in on this request. Instead, the browser goes back to the
    // SSO servlet with a token from the token store, so the next pass works with the updated user.
    if (principalAndModified.isModifiedAndActive()) {
      // user has been updated, let's redirect back to ourselfs!
      String token = tokenStore.getSsoToken(principal.getName(), tracker);
      String urlForRedirect =
          samlSsoService.getRelativeBaseUrl()
              + "/plugins/servlet/samlsso"
              + "?"
              + "ssoservlettoken"
              + "="
              + token;
      logger.debug("User is modified, redirecting again to have changes active {}", urlForRedirect);
      resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
      resp.sendRedirect(urlForRedirect);

    } else {

      try {

        // OK (Jira), so if we made it so far, let's instruct the authenticatorHook to log in the user
        logger.debug("Trying to authorize user {}", principal.getName());
        // The service desk flag is derived from the redirect target, so a customer portal URL
        // selects the session-only login path in the hook.
        boolean authenticationSuccessful =
            this.authenticatorHook.authoriseUserAndEstablishSession(
                req,
                resp,
                principal,
                pluginConfiguration.isSetRememberMeCookie(),
                isServiceDeskLogin(redirectUrl),
                tracker);

        // A false result also counts as failure: the tracker is set to FAILED and a
        // LoginHandlerException is thrown.
        if (!authenticationSuccessful) {
          tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
          throw new LoginHandlerException(
              "Authenticating user "
                  + principal.getName()
                  + " failed, check if the user exists and has permission to access Jira.",
              tracker);
        }

        // route dashboard redirects through our own servlet to avoid a 404 on the dashboard
        String replacedRedirectUrl = redirectUrl;

        // replace rewrites every occurrence. For example,
        // "/jira/secure/Dashboard.jspa?selectPageId=5" becomes
        // "/jira/plugins/servlet/samlsso/redirectToDashboard?selectPageId=5", which the dashboard
        // servlet then turns back into a dashboard redirect.
        if (redirectUrl.contains("/secure/Dashboard.jspa")) {
          replacedRedirectUrl =
              redirectUrl.replace(
                  "/secure/Dashboard.jspa",
                  "/plugins/servlet/samlsso/redirectToDashboard");
          tracker.add(
              logger,
              SAMLAuthenticationTracker.Level.INFO,
              "redirecting query parameter to /plugins/servlet/samlsso/redirectToDashboard to workaround "
                  + "https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
        }

        String checkedRedirectUrl = replacedRedirectUrl;

        // sanity check: truncate or replace an invalid redirect url
        try {
          // The URI is built only to validate the string, and the object is discarded.
          new URI(replacedRedirectUrl);
        } catch (URISyntaxException e) {
          // A positive error index marks the first bad character, so the prefix before it is kept.
          // For example, "/browse/ABC-1 x" fails at index 13 and is cut to "/browse/ABC-1". An
          // index of 0 or -1 falls back to "/".
          if (e.getIndex() > 0) {
            checkedRedirectUrl = replacedRedirectUrl.substring(0, e.getIndex());
            logger.info("URL {} is invalid, truncating to {}", replacedRedirectUrl, checkedRedirectUrl);
          } else {
            logger.info(
                "URL {} is invalid, replacing it with /",
                replacedRedirectUrl);
            checkedRedirectUrl = "/";
          }
        }
        logger.debug("Redirecting to {}", checkedRedirectUrl);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(checkedRedirectUrl);
        // LOGGED_IN is set only after sendRedirect returns. An IOException from the redirect
        // propagates and leaves the status unchanged.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
      } catch (AuthenticatorHookException e) {
        tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
        String message = e.getMessage();
        // When the hook exception has no message, the cause's class name and message are used as
        // the text.
        if (message == null) {
          message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
        }
        throw new LoginHandlerException(
            "Authenticating user " + principal.getName() + " failed: " + message, e, tracker);
      }
    }
  }

  @Override
  public boolean isServiceDeskLogin(String fullRedirectUrl) {
    // Any URL containing "/servicedesk/customer" at any position counts as a service desk login.
    return fullRedirectUrl.contains("/servicedesk/customer");
  }
}
