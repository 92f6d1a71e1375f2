/*
 * Performs single logout for the current session, picking the protocol from the session's
 * AuthenticationTracker. OAuth2 and OIDC sessions are logged out through LogoutHandler, then
 * either redirected to the identity provider's end-session endpoint or shown a logged-out page.
 * All other sessions go through SAMLWrapper's single logout. Failures of either path reach callers
 * as SingleLogoutServiceException.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class SingleLogoutService {


    private final SAMLWrapper samlWrapper;
    private final AuthenticationTrackerRepository trackerRepository;
    private final static Logger logger = LoggerFactory.getLogger( SingleLogoutService.class);
    private final LogoutHandler logoutHandler;
    private final SamlSsoService samlSsoService;

    @Autowired
    public SingleLogoutService(SAMLWrapper samlWrapper, AuthenticationTrackerRepository authenticationTrackerRepository, LogoutHandler logoutHandler, SamlSsoService samlSsoService ){
        this.samlWrapper = samlWrapper;
        this.trackerRepository = authenticationTrackerRepository;
        this.logoutHandler = logoutHandler;
        this.samlSsoService = samlSsoService;
    }



    /**
     * Only a missing session makes the tracker lookup fail. A protocol type of "OAU2" or "OIDC"
     * takes the OAuth path, and any other value goes to SAML. Checked exceptions from both paths,
     * and any exception from SAMLWrapper, are wrapped.
     */
    public void doSingleLogout(HttpServletRequest req, HttpServletResponse resp) throws SingleLogoutServiceException {
        AuthenticationTracker tracker = getTrackerFromRequest(req).orElseThrow( () -> new SingleLogoutServiceException("No user session present"));


        if(tracker.getProtocolType().equals("OAU2") || tracker.getProtocolType().equals("OIDC")){
            try {
                handleOidcAndOauthLogout(req, resp, tracker);
            } catch (LogoutHandlerException | IOException | ServletException e) {
                throw new SingleLogoutServiceException(e);
            }
        } else {
            try {
                samlWrapper.initiateSingleLogout(req, resp, logoutHandler, tracker);
            } catch (Exception e) {
                throw new SingleLogoutServiceException(e);
            }
        }
    }

    @Nonnull
    private Optional<AuthenticationTracker> getTrackerFromRequest(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if(session == null){
            return Optional.empty();
        }

        Object trackerObject = session.getAttribute( "tracker");

        AuthenticationTracker tracker;
        if(trackerObject == null){
            // A fresh tracker lets logout continue without a stored tracker; the warning records
            // that the session had none.
            tracker = trackerRepository.create();
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "No tracker found in session, created a new one");
        } else if(trackerObject instanceof String){
            String trackerId = (String) trackerObject;
            tracker = trackerRepository.get(trackerId, true);
        } else if(trackerObject instanceof AuthenticationTracker){
            tracker = (AuthenticationTracker) trackerObject;
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found AuthenticationTracker-Object in session");
        } else{
            // An unexpected object is replaced rather than cast, so logout does not fail with a
            // ClassCastException.
            tracker = trackerRepository.create();
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Tracker in session has unexpected class {}, created a new one", trackerObject.getClass().getCanonicalName());
        }
        return Optional.of(tracker);
    }





    /**
     * Local logout runs first. If the configuration or the URL is missing, the method returns
     * after logging an error and sends no redirect or page.
     */
    private void handleOidcAndOauthLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) throws LogoutHandlerException, IOException, ServletException {
        logoutHandler.logout( req, resp, tracker );


        // The configuration is found by the tracker's client id. The cast expects an OAuth2
        // configuration for OAuth and OIDC sessions.
        OAuth2RunningIdpConfiguration config = (OAuth2RunningIdpConfiguration) samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(tracker.getClientId());
        if(config == null){
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot load idpConfiguration");
            return;
        }

        if(config.isSingleLoutoutEnabled()){
            // OkHttp's parse returns null for strings that are not well-formed http or https URLs,
            // which is caught below.
            HttpUrl url = HttpUrl.parse(config.getEndSessionEndpoint());
            if(url == null){
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "SLO url is not valid");
                return;
            }

            HttpUrl.Builder builder = url.newBuilder();

            // The hint is added only when an ID token was kept. For example, an endpoint E becomes
            // E?id_token_hint=<token>, with the value encoded by the builder.
            if(tracker.getIdToken() != null) {
                builder.addQueryParameter("id_token_hint", tracker.getIdToken());
            }


            String redirectTarget = builder.build().toString();
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Single Log Out will be performed, redirecting to {}", redirectTarget);
            resp.sendRedirect(redirectTarget);
        } else {
            // Without single logout, the user sees the local logged-out page, passed an empty
            // list.
            logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
        }
    }
}
