package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login hook of a host product: it logs a principal into the host's session and out again.
 */
public interface AuthenticatorHook {

    /**
     * True when the host's sessions are made by a (Seraph) authenticator the hook calls.
     */
    boolean isAuthenticatorBased();

    /**
     * A Crowd SSO authenticator makes its own sessions, so this hook cannot hand it a login.
     */
    boolean isCrowdAuthenticator();

    /**
     * True when the request already belongs to a logged-in host session.
     */
    boolean isLoggedInUser(HttpServletRequest request);

    /**
     * Ends the user's session in the host; true when the host reports the logout as done.
     */
    boolean logout(HttpServletRequest request, HttpServletResponse response, AuthenticationTracker tracker);

    /**
     * Logs the principal into the host's session; true when the host accepted the user.
     *
     * @param setRememberMe also set the host's remember-me cookie
     * @param sdCustomerLogin the login is for the help-desk customer portal
     */
    boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal,
            boolean setRememberMe, boolean sdCustomerLogin, AuthenticationTracker tracker);

    /**
     * Sets the host's remember-me cookie for this userid; the tracker follows the attempt in the
     * log.
     */
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String userid, AuthenticationTracker tracker);
}
