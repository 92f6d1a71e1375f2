/*
 * Completes an OpenID Connect authorization-code login that is posted back to this servlet. The
 * "state" parameter names the authentication tracker, the tracker's client ID selects the running
 * IdP configuration, and the "code" parameter is exchanged through OidcService for user claims.
 * Those claims are wrapped into LoginInformation, stored on the tracker and passed to the login
 * handler. Each failed check marks the tracker as ERROR, records the reason and answers with a
 * generic message that refers the user to the tracker ID. Only a missing state or an unknown
 * tracker gets the message without a tracker. GET requests are rejected.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlow;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.oidc.OidcService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationImpl;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class OidcSsoServlet extends BasicServlet {

    private static final Logger logger = LoggerFactory.getLogger(OidcSsoServlet.class);

    /**
     * Used only when no tracker could be resolved, so there is no tracker ID to show.
     */
    public static final String GENERAL_ERROR_WITHOUT_TRACKER = "Cannot process with login, please ask your administrator to check the logs";
    /**
     * Sent through sendErrorWithTracker; the detailed reason stays in the tracker and the logs
     * rather than in the user-facing text.
     */
    public static final String GENERAL_ERROR_WITH_TRACKER = "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs";

    private final AuthenticationTrackerRepository trackerRepository;
    private final AbstractLoginHandler loginHandler;

    @Autowired
    public OidcSsoServlet(AbstractLoginHandler loginHandler, AuthenticationTrackerRepository trackerRepository, SamlSsoService samlSsoService, TemplateRenderer renderer) {
        super(samlSsoService,renderer);
        this.trackerRepository = trackerRepository;
        this.loginHandler = loginHandler;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // The OAuth state value doubles as the tracker ID, and it is trimmed before lookup, so
            // " abc " and "abc" find the same tracker.
            String trackerId = req.getParameter("state");
            if (trackerId == null || trackerId.trim().isEmpty()) {
                logger.error("Cannot process with login since there is not state");
                sendError(resp, null, GENERAL_ERROR_WITHOUT_TRACKER, null);
                return;
            }

            trackerId = trackerId.trim();
            // A null result means the state matches no known tracker, which is handled just below.
            AuthenticationTracker tracker = (AuthenticationTracker) trackerRepository.get(trackerId, false);

            if (tracker == null) {
                logger.error("Could not find tracker");
                sendError(resp, null, GENERAL_ERROR_WITHOUT_TRACKER, null);
                return;
            }

            String clientId = tracker.getClientId();
            if (clientId == null) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Retrieved clientId from tracker is null, cannot continue");
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }

            // The tracker's client ID is the only link to an IdP configuration, because this
            // method reads nothing from the request except state and code.
            CommonRunningIdpConfiguration idpConfig = samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(clientId);

            if (idpConfig == null) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Did not found a config. Cannot continue");
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }

            // The client ID may resolve to a configuration of another type, and the cast below
            // depends on this check.
            if (!(idpConfig instanceof OidcRunningIdpConfiguration)) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Found config is not of type OidcRunningIdpConfiguration, but was {}", idpConfig.getClass());
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }

            OidcRunningIdpConfiguration oidcRunningIdpConfiguration = (OidcRunningIdpConfiguration) idpConfig;

            // Only the authorization-code flow is handled here; any other configured flow stops
            // the login.
            if (oidcRunningIdpConfiguration.getOauthFlow() != OAuthFlow.AUTHN_CODE) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Unsupported OAuth Flow: {}", oidcRunningIdpConfiguration.getOauthFlow());
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }

            String code = req.getParameter("code");

            if (code == null || code.trim().isEmpty()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not find a code token in response, cannot continue");
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }
            code = code.trim();


            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted code from request successfully");
            // The guard skips sanitizing when debug logging is off, and only the sanitized form of
            // the code is written to the log.
            if (logger.isDebugEnabled()) {
                logger.debug("Got the following code from the request (sanitized): {}", StringUtil.sanitize(code));
            }
            // Exchanges the code with the IdP, using the running configuration and the absolute
            // base URL. The result reports either success with user claims or an error message.
            OAuthFlowResult result = OidcService.handleCodeFlow(oidcRunningIdpConfiguration, code, tracker, samlSsoService.getRunningConfiguration(), samlSsoService.getAbsoluteBaseUrl());

            if (!result.isSuccess()) {
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Error during OAuthFlow: {}", result.getErrorMessage());
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }


            StructuredData userClaims = result.getUserClaims();
            // An empty claim set leaves nothing to identify the user by, so the login stops here.
            if (userClaims.isEmpty()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "No claims in id_token or user endpoint. Cannot continue with log in.");
                tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
                return;
            }

            // The configuration's client ID and the tracker's original URL are carried into the
            // login information. The first and last constructor arguments are null.
            LoginInformation loginInformation = new LoginInformationImpl(null, userClaims,  oidcRunningIdpConfiguration.getClientId(), tracker.getOriginalUrl(), null);
            tracker.setLoginInformation(loginInformation);
            doLogin(req, resp, tracker, oidcRunningIdpConfiguration, loginInformation);
        } catch (IOException e) {
            logger.error("Something went wrong when doing some IO operation", e);
        }
    }

    private void doLogin(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker, OidcRunningIdpConfiguration oidcRunningIdpConfiguration, LoginInformation loginInformation) {
        // Creates a session if none exists before the login handler runs.
        req.getSession(true);
        try {
            // The session index and name ID are read back from loginInformation, and the
            // configuration ID is passed as a string.
            loginHandler.login(req, resp, loginInformation, tracker, loginInformation.getSessionIndex(), loginInformation.getNameId(), oidcRunningIdpConfiguration.getId().toString());
        } catch (SamlAuthenticationException | IOException e) {
            tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not login user because: {}", e.getMessage());
            // Sending the error page can itself throw; that failure is only logged.
            try {
                sendErrorWithTracker(resp, null, GENERAL_ERROR_WITH_TRACKER, tracker);
            } catch (IOException ex) {
                logger.error("Something went wrong when trying to send an error message to the user", ex);
            }
        }
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) {

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            sendError(resp, null, "This servlet does not accept GET requests", null);
        } catch (IOException e) {
            logger.error("Something went wrong when trying to send an error to the user", e);
        }
    }


}
