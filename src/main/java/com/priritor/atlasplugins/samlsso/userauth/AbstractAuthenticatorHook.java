/*
 * Adapts a Seraph DefaultAuthenticator, which each subclass supplies, to the hook used during SAML
 * login and logout. Login first checks the Crowd-authenticator guard. It then hands the session
 * work to the subclass and can add a remember-me cookie afterwards. That cookie is set by reaching
 * into the authenticator's RememberMeService through reflection. Each outcome is recorded on the
 * AuthenticationTracker passed in, and authenticator failures are rethrown as
 * AuthenticatorHookException.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthenticatorHook implements AuthenticatorHook, AuthenticatorDetector {

    private final static Logger logger = LoggerFactory.getLogger(AbstractAuthenticatorHook.class);

    protected abstract DefaultAuthenticator getAuthenticator();

    @Override
    public boolean isAuthenticatorBased() {
        return true;
    }

    @Override
    public boolean isCrowdAuthenticator() {
        return false;
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        return false;
    }

    @Override
    public boolean logout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        logger.debug("Calling Authenticator.logout()");
        // getSession(false) returns null instead of creating a session, so a request without one
        // is not given a new session only to end it.
        HttpSession currentSession = req.getSession(false);
        if(currentSession  != null) {
            currentSession.invalidate();
        }
        try {
            boolean logoutSuccessful = getAuthenticator().logout(req, resp);
            // The tracker is marked LOGGED_OUT only when the authenticator reports success. On
            // false, its status is left unchanged.
            if (logoutSuccessful) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
            }
            return logoutSuccessful;
        } catch (AuthenticatorException e) {
            throw new AuthenticatorHookException(e, tracker);
        }
    }

    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean setRememberMe, boolean sdCustomerLogin, AuthenticationTracker tracker) {
        ProgressLogger.log("Authorizing user and establishing session", tracker);
        // This runs before the subclass work, so a Crowd authenticator stops the login before any
        // session exists. Here isCrowdAuthenticator returns false, so only subclasses that
        // override it can trigger this.
        this.checkForCrowdAuthenticator();
        boolean authenticated = doAuthoriseUserAndEstablishSession(httpServletRequest, httpServletResponse, principal, sdCustomerLogin, tracker);
        // The cookie is only attempted after a successful login. A failed login never gets one,
        // even when setRememberMe is true.
        if(authenticated && setRememberMe) {
            this.addRememberMeCookie(httpServletRequest, httpServletResponse, principal.getName(), tracker);
        }
        return authenticated;
    }

    public abstract boolean doAuthoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal, boolean sdCustomerLogin, AuthenticationTracker tracker);

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String userid, AuthenticationTracker tracker) {
        logger.debug("Setting rememberMeCookie for {}", userid);
        // Errors in this method are written to the tracker and not thrown. The caller's login
        // result stands even if the cookie is never set.
        RememberMeService rememberMeService = null;
        Class<?> authenticatorClass = DefaultAuthenticator.class;
        String methodName = "getRememberMeService";
        try {
            // getDeclaredMethod also finds non-public methods, but only ones declared on
            // DefaultAuthenticator itself. setAccessible is then needed to call them.
            Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName);
            methodToInvoke.setAccessible(true);
            Object returnValue = methodToInvoke.invoke(getAuthenticator());
            if(returnValue instanceof RememberMeService) {
                rememberMeService = (RememberMeService) returnValue;
            } else {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Authenticator method {} did not return a RememberMeService, but a {}", methodName, returnValue.getClass().getCanonicalName());
            }
        } catch (NoSuchMethodException|SecurityException|IllegalAccessException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, e);
        } catch (InvocationTargetException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, methodName, e.getCause());
        }

        // These types must match the addRememberMeCookie(request, response, String) signature
        // exactly, or getMethod throws NoSuchMethodException.
        Class<?>[] paramTypes = new Class[3];
        paramTypes[0] = HttpServletRequest.class;
        paramTypes[1] = HttpServletResponse.class;
        paramTypes[2] = String.class;

        Object[] params = new Object[3];
        params[0] = request;
        params[1] = response;
        params[2] = userid;

        if(rememberMeService != null) {
            Class<?> rememberMeServiceClass = rememberMeService.getClass();
            String addCookieMethodName = "addRememberMeCookie";
            try{
                logger.debug("Scanning methods for {}", rememberMeServiceClass.getCanonicalName());
                // getMethod searches the runtime class and its supertypes, but only for public
                // methods.
                Method methodToInvoke = rememberMeServiceClass.getMethod(addCookieMethodName, paramTypes);
                methodToInvoke.setAccessible(true);
                methodToInvoke.invoke(rememberMeService, params);
                logger.debug("Calling {} succeeded.", addCookieMethodName);
            } catch (NoSuchMethodException|SecurityException|IllegalAccessException e) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, addCookieMethodName, e);
            } catch (InvocationTargetException e) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Calling {} via reflection failed", methodName, addCookieMethodName, e.getCause());
            }
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "rememberMeService is null, seems like something bad has happened");
        }
    }

    private void checkForCrowdAuthenticator() {
        // The exception carries a fresh tracker with id INITIAL, not the caller's tracker.
        if(isCrowdAuthenticator()) {
            throw new AuthenticatorHookException("The configured Authenticator is a " + getAuthenticatorClass() + " wich does not work together with SAML SingleSignOn. Edit seraph.xml to the defaults, restart the application and try again", new AuthenticationTrackerImpl("INITIAL"));
        }
    }
}
