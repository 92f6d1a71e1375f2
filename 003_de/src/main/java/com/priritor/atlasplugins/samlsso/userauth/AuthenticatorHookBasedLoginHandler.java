/*
 * Finishes a SAML login by handing an already resolved principal, or a userid looked up from an
 * SSO token, to the authenticator hook, which authorises the user and opens the application
 * session. Both entry points follow the same order: call the hook, turn a hook exception or a
 * false result into a LoginHandlerException carrying the tracker, then send a no-cache redirect
 * and mark the tracker LOGGED_IN. Subclasses supply the rest of the login handler behaviour and
 * share the running configuration through the protected field.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuthenticatorHookBasedLoginHandler extends AbstractLoginHandler {
  private  static final Logger logger = LoggerFactory.getLogger(AuthenticatorHookBasedLoginHandler.class);

  private final AuthenticatorHook authenticatorHook;
  private final SamlSsoService samlSsoService;
  protected final RunningConfiguration pluginConfiguration;

  public AuthenticatorHookBasedLoginHandler(SamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService, AuthenticatorHook authenticatorHook, PrincipalProvider principalProvider, RunningConfiguration pluginConfiguration, TemplateRenderer templateRenderer) {
    super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
    this.authenticatorHook = authenticatorHook;
    this.samlSsoService = samlSsoService;
    this.pluginConfiguration = pluginConfiguration;
  }

  @Override
  public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified, String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LoginHandlerException, IOException {
    Principal principal = principalAndModified.getPrincipal();

    logger.debug("Trying to authorize user {}", principal.getName());

    boolean authenticationSuccessful;
    try {
      // Remember-me comes from the plugin configuration here, and the false argument is the
      // service desk customer flag, which only the token path derives from the redirect URL.
      authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal, pluginConfiguration.isSetRememberMeCookie(), false, tracker);
    } catch (AuthenticatorHookException e) {
      tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);


      String message = e.getMessage();
      // A hook exception without a message is reported by its cause instead, e.g. a wrapped
      // IOException with message timeout yields java.io.IOException: timeout.
      if(message == null)
        message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();

      throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e, tracker);

    }

    if (!authenticationSuccessful) {
      tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
      throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed, check if the user exists" +
              " and has permission to access this application", tracker);
    }

    logger.debug("Redirecting to {}", redirectUrl);

    // The header has to be set before sendRedirect, because the redirect commits the response; it
    // keeps browsers and proxies from caching the post-login redirect.
    resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
    resp.sendRedirect(redirectUrl);

    tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
  }

  @Override
  public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean setRememberMe, SAMLAuthenticationTracker samlAuthTracker) throws LoginHandlerException, IOException {
    AuthenticationTracker tracker = (AuthenticationTracker)samlAuthTracker;

    String relayState = req.getParameter("RelayState");

    String fullRedirectURL = samlSsoService.getRedirectURL(req, relayState, tracker);

    // Redirect targets under servicedesk/customer are treated as service desk customer logins and
    // are passed to the hook as such.
    boolean sdCustomerLogin = fullRedirectURL.contains("servicedesk/customer");

    String userid = tokenStore.getUseridFromSsoToken(token);

    // A token that the store cannot map to a userid ends the login before the hook is called.
    if (userid == null) {
      throw new LoginHandlerException("Could not find a userid for the given token", tracker);
    }

    logger.debug("Trying to authorize user {}", userid);

    // The token path has no principal object, so a lambda principal is built whose getName returns
    // the stored userid.
    Principal principal = () -> userid;


    boolean authenticationSuccessful;
    try {
      authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal, setRememberMe, sdCustomerLogin, tracker);
    } catch (AuthenticatorHookException e) {
      tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);


      String message = e.getMessage();
      if(message == null)
        message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();

      throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e, tracker);

    }

    if (!authenticationSuccessful) {
      throw new LoginHandlerException("Authenticating user by token failed", tracker);
    }

    tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Authentication was successful");

    // The remember-me cookie is added separately after a successful hook call whenever the
    // configuration enables it, in addition to the setRememberMe flag already given to the hook.
    if (pluginConfiguration.isSetRememberMeCookie()) {
      authenticatorHook.addRememberMeCookie(req, resp, userid, tracker);
    }

    String redirectUrl;
    if (fullRedirectURL.contains("/secure/Dashboard.jspa")) {
      redirectUrl = fullRedirectURL.replace("/secure/Dashboard.jspa", "/default.jsp");
      tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "replaced /secure/Dashboard.jspa with /default.jsp to workaround https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
    } else {
      redirectUrl = fullRedirectURL;
    }

    logger.debug("Redirecting to {} after authenticating by token", redirectUrl);

    tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);

    resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
    resp.sendRedirect(redirectUrl);
  }

}
