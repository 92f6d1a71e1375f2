/*
 * Starts a SAML single logout for the caller's existing HTTP session. It hands the request, the
 * response, the configured logout handler and an authentication tracker to the SAML wrapper. The
 * tracker comes from the session attribute "tracker", which may hold a tracker ID string or a
 * tracker object; if the attribute is missing or of any other type, a new tracker is created and a
 * warning is recorded. The servlet answers with an error page when the SSO service is not ready,
 * when there is no session, or when the wrapper or the logout handler throws.
 */
package com.priritor.atlasplugins.samlsso.servlet;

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

public class LogoutServlet extends BasicServlet {

    private static final long serialVersionUID = -6848231299782192696L;
    private static final Logger logger =  LoggerFactory.getLogger(LogoutServlet.class);
    private final LogoutHandler logoutHandler;
    private final AuthenticationTrackerRepository trackerRepository;
    private final SAMLWrapper samlWrapper;

    public LogoutServlet(SamlSsoService samlSsoComponent, LogoutHandler logoutHandler, TemplateRenderer renderer, SAMLWrapper samlWrapper, AuthenticationTrackerRepository trackerRepository) {
        super(samlSsoComponent,renderer);
        this.logoutHandler = logoutHandler;
        this.trackerRepository = trackerRepository;
        this.samlWrapper = samlWrapper;
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This is checked before the session is touched, so an unconfigured plugin never reaches
        // the SAML wrapper.
        if (!samlSsoService.isReady()) {
            sendError(resp, null, "SAML SingleSignOn is not initialized, check the configuration", null);
            return;
        }
        // Passing false keeps a logout request from creating a session; a caller without one gets
        // the "There is no active session" error instead.
        HttpSession session = req.getSession(false);
        if (session != null) {
            // The attribute's type is not fixed, so the branches below accept a String ID or a
            // tracker instance, and recover from null and from unexpected types.
            Object trackerObject = session.getAttribute("tracker");
            AuthenticationTracker tracker;
            if (trackerObject == null) {
                tracker = (AuthenticationTracker) trackerRepository.create();
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "No tracker found in session, created a new one");
            } else if (trackerObject instanceof String) {
                String trackerId = (String) trackerObject;
                // A string attribute is treated as an ID and looked up in the repository rather
                // than used directly.
                tracker = (AuthenticationTracker) trackerRepository.get(trackerId, true);
            } else if (trackerObject instanceof AuthenticationTracker) {
                tracker = (AuthenticationTracker) trackerObject;
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found AuthenticationTracker-Object in session");
            } else {
                // Falling back to a new tracker lets the logout go on instead of failing on a cast
                // of the unexpected object.
                tracker = (AuthenticationTracker) trackerRepository.create();
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Tracker in session has unexpected class {}, created a new one", trackerObject.getClass().getCanonicalName());
            }
            // Both checked exception types become an error response whose text includes the
            // exception's class name and message.
            try {
                samlWrapper.initiateSingleLogout(req, resp, logoutHandler, tracker);
            } catch (SAMLWrapperException ex) {
                sendError(resp, null, "Single Sign Out failed:" + ex.getClass().getCanonicalName()
                        + ": " + ex.getMessage(), ex);
            } catch (LogoutHandlerException e) {
                sendError(resp, null, "Logout failed:" + e.getClass().getCanonicalName()
                        + ": " + e.getMessage(), e);
            }
        } else {
            sendError(resp, null, "There is no active session", null);
        }
    }
}
