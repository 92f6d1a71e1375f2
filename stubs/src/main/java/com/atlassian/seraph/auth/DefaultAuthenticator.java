// Host stand-in: seraph's default authenticator; it logs a user into the example host's session (the principal
// under the session attribute LOGGED_IN_KEY, which the host's user manager reads) when the host knows the user.
package com.atlassian.seraph.auth;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import examplehost.HostUserManager;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DefaultAuthenticator implements Authenticator {
    /** Session attribute that holds the principal of the logged-in user. */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    private static final SecureRandom random = new SecureRandom();

    /**
     * The username is ignored and the token is kept nowhere, so this cookie logs nobody back in,
     * unlike seraph, whose service stores the token for the user.
     */
    private final RememberMeService rememberMeService = new RememberMeService() {
        @Override
        public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
            byte[] token = new byte[32];
            random.nextBytes(token);
            Cookie cookie = new Cookie("seraph.rememberme.cookie", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            cookie.setMaxAge(60 * 60 * 24 * 14);
            response.addCookie(cookie);
        }
    };

    /** Puts the user into the session; false, and no session change, for a user the host does not know. */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal) {
        UserManager userManager = ComponentLocator.getComponent(UserManager.class);
        if (principal == null || userManager == null || userManager.getUserProfile(principal.getName()) == null) {
            return false;
        }
        HttpSession session = request.getSession(true);
        session.setAttribute(LOGGED_IN_KEY, principal);
        return true;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        HttpSession session = request.getSession(false);
        if (session != null) {
            try {
                session.removeAttribute(HostUserManager.SESSION_USER);
                session.removeAttribute(LOGGED_IN_KEY);
            } catch (IllegalStateException alreadyInvalidated) {
                // the session has ended, and with it the login
            }
        }
        return true;
    }

    protected RememberMeService getRememberMeService() {
        return rememberMeService;
    }
}
