/*
 * Completes a SAML login by handing a user to an AuthenticatorHook, which authorises the user and
 * establishes the application session, and then redirects the browser. doLogin starts from a
 * principal that has already been resolved. authenticateByToken looks up a user id from an SSO
 * token, works out the redirect target from the tracker and the SSO service, and can add a
 * remember-me cookie. On both paths a hook exception marks the tracker FAILED and becomes a
 * LoginHandlerException carrying the tracker. A successful login sets a no-cache header and
 * redirects.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.ProgressLogger;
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
    private static final Logger logger = LoggerFactory.getLogger(AuthenticatorHookBasedLoginHandler.class);
    private final AuthenticatorHook authenticatorHook;
    private final SamlSsoService samlSsoService;
    /**
     * Read on each login for the remember-me setting; it is protected, so subclasses can read it
     * too.
     */
    protected final RunningConfiguration pluginConfiguration;

    public AuthenticatorHookBasedLoginHandler(final SamlSsoService samlSsoService,
            final AdditionalAuthenticationService additionalAuthenticationService,
            final AuthenticatorHook authenticatorHook, final PrincipalProvider principalProvider,
            final RunningConfiguration pluginConfiguration, TemplateRenderer templateRenderer) {
        super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
        this.authenticatorHook = authenticatorHook;
        // Kept here as well as passed to the superclass because authenticateByToken needs it to
        // build the redirect URL.
        this.samlSsoService = samlSsoService;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void doLogin(final HttpServletRequest req, final HttpServletResponse resp,
            final PrincipalAndModified principalAndModified, final String redirectUrl, final AuthenticationTracker tracker,
            final String sessionIndex, final String nameId, String idpId) throws LoginHandlerException, IOException {
        final Principal principal = principalAndModified.getPrincipal();
        logger.debug("Trying to authorize user {}", principal.getName());
        final boolean authenticationSuccessful;
        try {
            // The remember-me flag comes from configuration here. The fifth argument, which
            // authenticateByToken fills with its service-desk flag, is fixed to false on this
            // path.
            authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal,
                    pluginConfiguration.isSetRememberMeCookie(), false, tracker);
        } catch (AuthenticatorHookException e) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            String message = e.getMessage();
            // A hook exception built only from a cause whose message is null has no message, so
            // the cause's class name and message are used instead.
            if (message == null) {
                message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
            }
            throw new LoginHandlerException(
                    "Authenticating user " + principal.getName() + " failed: " + message, e,
                    tracker);
        }
        // A false return without an exception is reported to the user as a missing user or missing
        // permission.
        if (!authenticationSuccessful) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            throw new LoginHandlerException(
                    "Authenticating user " + principal.getName()
                            + " failed, check if the user exists and has permission to access this application",
                    tracker);
        }

        logger.debug("Redirecting to {}", redirectUrl);
        // The header must be set before sendRedirect commits the response, and the no-cache policy
        // keeps the redirect from being served from a cache.
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        resp.sendRedirect(redirectUrl);
        // The status becomes LOGGED_IN only after the redirect has been sent; if sendRedirect
        // throws IOException, the status is left unchanged.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
    }

    @Override
    public void authenticateByToken(final HttpServletRequest req, final HttpServletResponse resp, final String token,
            final boolean setRememberMe, final SAMLAuthenticationTracker samlAuthTracker)
            throws LoginHandlerException, IOException {
        ProgressLogger.log("Starting authentication by token", samlAuthTracker);
        // The caller must pass this plugin's AuthenticationTracker; any other
        // SAMLAuthenticationTracker fails here with ClassCastException.
        final AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
        final String relayState;
        // The original URL takes precedence, and the incoming relay state is used only when no
        // original URL was recorded.
        if (tracker.getOriginalUrl() != null) {
            relayState = tracker.getOriginalUrl();
        } else {
            relayState = tracker.getIncomingRelayState();
        }
        final String fullRedirectURL = samlSsoService.getRedirectURL(req, relayState, tracker);
        // This is a plain substring match on the resolved URL, so for example a target under
        // /servicedesk/customer/portal/1 sets the flag passed to the hook.
        final boolean sdCustomerLogin = fullRedirectURL.contains("servicedesk/customer");
        // The user id is resolved through the inherited tokenStore, and an unknown token yields
        // null, which aborts before the hook is called.
        final String userid = tokenStore.getUseridFromSsoToken(token);
        if (userid == null) {
            throw new LoginHandlerException("Could not find a userid for token " + token, tracker);
        }
        logger.debug("Trying to authorize user {}", userid);
        // getName is Principal's only abstract method, so a lambda returning the looked-up user id
        // can serve as the principal.
        final Principal principal = () -> userid;
        final boolean authenticationSuccessful;
        try {
            // On this path the remember-me flag comes from the caller rather than from
            // configuration.
            authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal, setRememberMe,
                    sdCustomerLogin, tracker);
        } catch (AuthenticatorHookException e) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            String message = e.getMessage();
            if (message == null) {
                message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
            }
            throw new LoginHandlerException(
                    "Authenticating user " + principal.getName() + " failed: " + message, e,
                    tracker);
        }
        if (!authenticationSuccessful) {
            throw new LoginHandlerException("Authenticating user by token failed", tracker);
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Authentication was successful");
        ProgressLogger.log("Authentication was successful", tracker);
        // Regardless of the caller's setRememberMe, configuration can also ask the hook to add a
        // remember-me cookie explicitly.
        if (pluginConfiguration.isSetRememberMeCookie()) {
            authenticatorHook.addRememberMeCookie(req, resp, userid, tracker);
        }
        final String redirectUrl;
        // For example, .../secure/Dashboard.jspa?x=1 becomes .../default.jsp?x=1, and every
        // occurrence of the path is replaced; URLs without it pass through unchanged.
        if (fullRedirectURL.contains("/secure/Dashboard.jspa")) {
            redirectUrl = fullRedirectURL.replace("/secure/Dashboard.jspa", "/default.jsp");
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
                    "replaced /secure/Dashboard.jspa with /default.jsp to workaround https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
        } else {
            redirectUrl = fullRedirectURL;
        }
        logger.debug("Redirecting to {} after authenticating by token", redirectUrl);
        // Unlike in doLogin, the status is set before the redirect, so it reads LOGGED_IN even if
        // sendRedirect then throws.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        ProgressLogger.log("Sending redirect after authenticating by token", tracker);
        resp.sendRedirect(redirectUrl);
    }
}
