/*
 * Connects SAML logins to the code review tool without a Seraph authenticator. Login first checks
 * that a user profile exists for the principal, then reports success to SAL's
 * AuthenticationListener, then stores the current time in lastAuthenticated through the
 * DirectoryManager. Logout only invalidates the existing HTTP session. Every detector question
 * returns false, and the logged-in state comes from UserManager's remote user.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.user.UserManager;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.security.Principal;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The code review tool has no Seraph authenticator: a user is logged in through SAL's
 * authentication listener, which records the time in the user's attribute lastAuthenticated, and
 * logged out by ending the session.
 */
@FecruComponent("authenticatorHook")
public class FecruAuthenticatorHook implements AuthenticatorHook, AuthenticatorDetector {

    private static final Logger logger = LoggerFactory.getLogger(FecruAuthenticatorHook.class);

    private final AuthenticationListener authenticationListener;
    private final UserManager userManager;
    private final CrowdService crowdService;
    private final DirectoryManager directoryManager;

    @Autowired
    public FecruAuthenticatorHook(@FecruImport AuthenticationListener authenticationListener, @FecruImport UserManager userManager,
            @FecruImport CrowdService crowdService, @FecruImport DirectoryManager directoryManager) {
        this.authenticationListener = authenticationListener;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
    }

    /**
     * The four detector answers are constantly false, whatever the request or the setup.
     */
    @Override
    public boolean isAuthenticatorBased() {
        return false;
    }

    @Override
    public boolean isCrowdAuthenticator() {
        return false;
    }

    @Override
    public boolean isDenyPasswordAuthenticator() {
        return false;
    }

    @Override
    public boolean isNoSysadminDenyPasswordAuthenticator() {
        return false;
    }

    /**
     * Reports the listener's class in place of an authenticator class; getCanonicalName gives null
     * for a local or anonymous class.
     */
    @Override
    public String getAuthenticatorClass() {
        return authenticationListener.getClass().getCanonicalName();
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest request) {
        // A request counts as logged in whenever UserManager resolves a remote user for it.
        return userManager.getRemoteUser(request) != null;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response, AuthenticationTracker tracker) {
        // getSession(false) avoids creating a session only to end it. When there is no session
        // nothing is invalidated, but the tracker is still marked LOGGED_OUT and true is returned.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
        return true;
    }

    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal,
            boolean setRememberMe, boolean sdCustomerLogin, AuthenticationTracker tracker) {
        ProgressLogger.log("Authorizing user and establishing session", tracker);
        // The existence check comes before the listener call, so an unknown principal throws here
        // and no session is established.
        if (userManager.getUserProfile(principal.getName()) == null) {
            throw new AuthenticatorHookException("Could not load user for principal " + principal.getName(), tracker);
        }
        logger.debug("Logging in {}", principal.getName());
        // Marks the principal as authenticated for this request and response through SAL.
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(principal), request, response);
        // The Crowd user supplies the directory id and the name that storing the attribute needs.
        User user = crowdService.getUser(principal.getName());
        try {
            // Stores a single value under lastAuthenticated: the current epoch milliseconds as a
            // decimal string.
            directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(),
                    Collections.singletonMap("lastAuthenticated", Collections.singleton(String.valueOf(System.currentTimeMillis()))));
        } catch (Exception e) {
            // Any exception in the try block is only recorded on the tracker, as a warning
            // followed by the exception itself, so the login still returns true.
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Setting lastAuthenticated failed");
            tracker.add(e);
        }
        // With setRememberMe true, the call below only adds a warning, because addRememberMeCookie
        // sets no cookie.
        if (setRememberMe) {
            addRememberMeCookie(request, response, principal.getName(), tracker);
        }
        return true;
    }

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String userid, AuthenticationTracker tracker) {
        // Never writes a cookie; it only records a warning that names the user id.
        tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "The code review tool sets no remember-me cookie for {}", userid);
    }
}
