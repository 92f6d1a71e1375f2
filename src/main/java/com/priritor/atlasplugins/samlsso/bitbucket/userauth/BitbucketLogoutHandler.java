/*
 * Handles the Bitbucket side of SAML logout in two steps. doLogout changes the session's
 * ssoAuthenticated flag to "false" and marks the tracker logged out. showLoggedOutPage decides
 * whether to redirect afterwards, based on the configured override method. Because
 * showLoggedOutPage tests only whether the attribute exists, a value of "false" still counts as an
 * SSO session there.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketLogoutHandler extends AbstractLogoutHander {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketLogoutHandler.class);

    @Autowired
    public BitbucketLogoutHandler(SamlSsoService samlssoService, RunningConfiguration pluginConfiguration) {
        super(samlssoService, pluginConfiguration);
    }

    @Override
    protected void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        // might be null on a timed out session
        HttpSession session = req.getSession(false);
        // With no session, nothing changes and the tracker status is not set to LOGGED_OUT.
        if (session != null) {
            logger.info("Handle logout, removing attribute from session.");
            // mark the session as no longer logged in via SSO
            if (session.getAttribute("ssoAuthenticated") != null) {
                session.setAttribute("ssoAuthenticated", "false");
            }
            // notify that we're logging out of the application
            tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
        }
    }

    @Override
    public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker,
            List<LogoutPageMessage> messages) throws IOException {
        HttpSession session = req.getSession(false);

        // Defaults to false, so a request without a session counts as non-SSO.
        boolean isSSO = false;
        if (session != null) {
            isSSO = session.getAttribute("ssoAuthenticated") != null;
        }

        boolean redirect;
        // Example: with REDIRECT_SSO_ONLY, a session holding the flag (even "false") is
        // redirected, and a request with no session is not. Any value other than the two listed
        // cases means no redirect.
        switch (pluginConfiguration.getOverrideLoggedOutUrlMethod()) {
        case REDIRECT_ALL:
            redirect = true;
            break;
        case REDIRECT_SSO_ONLY:
            redirect = isSSO;
            break;
        default:
            redirect = false;
            break;
        }

        // Caching is disabled even when no redirect is sent.
        resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
        if (redirect) {
            // A configured logout URL takes precedence; otherwise the service's relative
            // logged-out page is used.
            if (pluginConfiguration.getLogoutUrl() != null) {
                logger.debug("Redirecting to {}", pluginConfiguration.getLogoutUrl());
                resp.sendRedirect(pluginConfiguration.getLogoutUrl());
            } else {
                String loggedOutPageUrl = samlSsoService.getRelativeLoggedOutPageUrl();
                logger.debug("Redirecting to {}", loggedOutPageUrl);
                resp.sendRedirect(loggedOutPageUrl);
            }
        } else {
            logger.debug("Not sending redirect after handling logout.");
        }
    }
}
