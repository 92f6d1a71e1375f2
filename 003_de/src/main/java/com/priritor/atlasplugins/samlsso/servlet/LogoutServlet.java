/*
 * Servlet that starts a SAML single logout for the current HTTP session. It first checks that the
 * SSO service is ready and that a session exists. It then takes the authentication tracker stored
 * in the session attribute "tracker", which may be a tracker id, a tracker object or something
 * unexpected, and creates a fresh tracker where none can be used. Control then passes to
 * SAMLWrapper.initiateSingleLogout with the logout handler. Every failure goes through the
 * inherited sendError, which renders the configured error template with the no-SSO login and SSO
 * URLs.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initiates a logout by sending the SingleLogoutRequest to the IDP.
 */
public class LogoutServlet extends BasicServlet {
    private static final long serialVersionUID = -6848231299782192696L;
    private static final Logger logger = LoggerFactory.getLogger(LogoutServlet.class);
    private final LogoutHandler logoutHandler;
    private final AuthenticationTrackerRepository trackerRepository;
    private final SAMLWrapper samlWrapper;

    public LogoutServlet(final SamlSsoService samlSsoComponent, final LogoutHandler logoutHandler, final TemplateRenderer renderer, @ComponentImport final SAMLWrapper samlWrapper, final AuthenticationTrackerRepository trackerRepository ) {
        super(samlSsoComponent, renderer);
        this.logoutHandler = logoutHandler;
        this.trackerRepository = trackerRepository;
        this.samlWrapper = samlWrapper;
    }

    @Override
    public void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Without a ready SSO service no logout is attempted, and the user only sees the error
        // page.
        if (!samlSsoService.isReady()){
            sendError(resp, null, "SAML SingleSignOn is not initialized, check the configuration", null);
            return;
        }
        // Passing false keeps getSession from creating a new session, so a request without one
        // reaches the "no active session" error instead of logging out an empty session.
        HttpSession session = req.getSession(false);
        if (session != null) {
            final Object trackerObject=session.getAttribute("tracker");
            final AuthenticationTracker tracker;
            // The attribute may hold a tracker id, the tracker itself or an object of another
            // class. The id is resolved through the repository, and a null or unknown value gets a
            // new tracker with a WARNING entry, so the logout always has a tracker to record into.
            if (trackerObject==null) {
                tracker=trackerRepository.create();
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "No tracker found in session, created a new one");
            } else if (trackerObject instanceof String ){
                String trackerId = (String) trackerObject;
                tracker=trackerRepository.get(trackerId, true);
            } else if (trackerObject instanceof AuthenticationTracker){
                tracker = (AuthenticationTracker) trackerObject;
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found AuthenticationTracker-Object in session");
            } else {
                tracker=trackerRepository.create();
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Tracker in session has unexpected class {}, created a new one", trackerObject.getClass().getCanonicalName());
            }

            try {
                // The wrapper writes the logout response itself, so this method writes nothing
                // further after a successful call.
                samlWrapper.initiateSingleLogout(req, resp, logoutHandler, tracker);
            } catch (SAMLWrapperException e) {
                // The two exception types produce different message prefixes. Both include the
                // exception class name and message, and the throwable is handed to the error page.
                sendError(resp, null, "Single Sign Out failed:" + e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
            } catch (LogoutHandlerException e) {
                sendError(resp, null, "Logout failed:" + e.getClass().getCanonicalName() + ": " + e.getMessage(), e);
            }

        } else {
            sendError(resp, null, "There is no active session", null);
        }
    }

}
