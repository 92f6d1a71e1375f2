/*
 * Runs as the doLogout step of AbstractLogoutHander for help-desk customers. The browser is told
 * to drop both portal cookies whose names JiraLoginHandler defines. The HTTP session, if one
 * exists, is invalidated, and the tracker is then marked LOGGED_OUT.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a help-desk customer out during a single logout started on the customer portal: the
 * portal's login cookies are cleared and the session is ended.
 */
public class JiraServiceDeskLogoutHandler extends AbstractLogoutHander {

    private static final Logger logger = LoggerFactory.getLogger(JiraServiceDeskLogoutHandler.class);

    public JiraServiceDeskLogoutHandler(SamlSsoService samlSsoService, RunningConfiguration pluginConfiguration) {
        super(samlSsoService, pluginConfiguration);
    }

    @Override
    protected void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        logger.debug("Clearing Service Desk cookies and ending the session");
        // Each name gets an empty cookie with max age 0, which makes the browser delete it. A
        // browser replaces a cookie only when both name and path match, so these deletions reach
        // the cookies stored under path /. The Secure flag follows isHttps of the service.
        for (String cookieName : new String[] {JiraLoginHandler.SDCOOKIENAME_UNENCODED, JiraLoginHandler.SDCOOKIENAME}) {
            Cookie clearCookie = new Cookie(cookieName, "");
            clearCookie.setMaxAge(0);
            clearCookie.setPath("/");
            clearCookie.setHttpOnly(true);
            clearCookie.setSecure(samlSsoService.isHttps());
            resp.addCookie(clearCookie);
        }
        // Passing false avoids creating a new session only to invalidate it when the request has
        // none.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // The status is set last, after the cookies and the session have been handled.
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
    }
}
