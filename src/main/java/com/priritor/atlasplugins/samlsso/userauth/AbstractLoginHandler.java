/*
 * Turns a completed SAML login into an application login. login works out where the user goes
 * next, asks the principal provider for the matching user, hands the work to the subclass's
 * doLogin and then adjusts the new HTTP session. The SAML library's tracker is cast to the
 * plugin's own AuthenticationTracker throughout, so callers must pass that type. Subclasses supply
 * doLogin and may override isServiceDeskLogin. A separate path renders the page that asks the user
 * to confirm an additional authentication step.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoginHandler implements LoginHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractLoginHandler.class);

    private final SamlSsoService samlSsoService;

    private final PrincipalProvider principalProvider;

    private final TemplateRenderer templateRenderer;

    private final AdditionalAuthenticationService additionalAuthenticationService;
    
    /**
     * Set from SSOTokenStore.getInstance() in the constructor; it is protected and non-final, so
     * subclasses read it directly and may reassign it.
     */
    protected SSOTokenStore tokenStore;

    protected AbstractLoginHandler(final SamlSsoService samlSsoService,
                                   final AdditionalAuthenticationService additionalAuthenticationService,
                                   final PrincipalProvider principalProvider,
                                   final TemplateRenderer templateRenderer) {
        this.tokenStore = SSOTokenStore.getInstance();
        this.samlSsoService = samlSsoService;
        this.additionalAuthenticationService = additionalAuthenticationService;
        this.principalProvider = principalProvider;
        this.templateRenderer = templateRenderer;
    }

    /**
     * Performs the product-specific login for a principal that has already been found. It must
     * leave an HTTP session on the request, because login throws a LoginHandlerException right
     * after this returns if req.getSession(false) finds none.
     */
    public abstract void doLogin(final HttpServletRequest req,
                                 final HttpServletResponse resp,
                                 final PrincipalAndModified principalAndModified,
                                 final String redirectUrl,
                                 final AuthenticationTracker tracker,
                                 String sessionIndex,
                                 String nameId,
                                 String idpId)
            throws LoginHandlerException, IOException;

    public void login(final HttpServletRequest req,
                      final HttpServletResponse resp,
                      final LoginInformation loginInformation,
                      final SAMLAuthenticationTracker samlAuthTracker,
                      String sessionIndex,
                      String nameId,
                      String idpId)
            throws SamlAuthenticationException, IOException {
        AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
        // The redirect target is worked out first because it decides whether this is a
        // service-desk login, which then changes how the principal provider looks up the user.
        String redirectUrl = this.samlSsoService.getRedirectURL(req, loginInformation.getRelayState(), tracker);
        boolean isServiceDeskLogin = isServiceDeskLogin(redirectUrl);
        PrincipalAndModified principalAndModified = this.principalProvider.providePrincipal(
                loginInformation, isServiceDeskLogin, tracker);

        // A null principal means no matching user, so login stops here with a
        // SamlAuthenticationException and neither doLogin nor the session update runs.
        if (principalAndModified.getPrincipal() == null) {
            throw new SamlAuthenticationException("The user was not found", tracker);
        } else {
            doLogin(req, resp, principalAndModified, redirectUrl, tracker, sessionIndex, nameId, idpId);
            // Runs only after doLogin, which is expected to have created the session this step
            // reads.
            updateBotKillerInterval(req, tracker);            
        }
    }

    /**
     * Stores the tracker id in the session and raises the session timeout to the BotKiller value
     * when that value is larger; it never lowers the timeout. Example: an attribute of 3600 with a
     * current interval of 1800 sets the interval to 3600 seconds, while an attribute of 600 leaves
     * 1800 unchanged. When present, the attribute must be an Integer, since it is cast directly.
     */
    private void updateBotKillerInterval(final HttpServletRequest req, final AuthenticationTracker tracker) throws LoginHandlerException {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.setAttribute("tracker", tracker.getTrackerId());
            Object botKillerAttribute = session.getAttribute("com.atlassian.labs.botkiller.BotKiller");
            if (botKillerAttribute != null) {
                int valueFromBotKiller = (Integer) botKillerAttribute;
                int currentMaxActiveInterval = session.getMaxInactiveInterval();
                if (valueFromBotKiller > currentMaxActiveInterval) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Updating session interval from {} to {} from BotKiller-attribute", currentMaxActiveInterval, valueFromBotKiller);
                    session.setMaxInactiveInterval(valueFromBotKiller);
                } else {
                    logger.debug("Session interval from BotKiller-attribute {} is not higher than the session interval {}, no need to change", valueFromBotKiller, currentMaxActiveInterval);
                }
            } else {
                logger.debug("no BotKiller-attribute in session");
            }
        } else {
            String message = "There was no session after calling doLogin";
            throw new LoginHandlerException(message, tracker);
        }
    }

    /**
     * Whether the login is for the help-desk customer portal, judged by where it leads; only the
     * issue tracker has the portal.
     */
    public boolean isServiceDeskLogin(String fullRedirectUrl) {
        // The base answer is always false, so unless a subclass overrides this, the principal
        // provider handles every login as a regular, non-portal login.
        return false;
    }

    @Override
    public void authenticateByToken(
            HttpServletRequest req,
            HttpServletResponse resp,
            String authToken,
            boolean rememberMe,
            SAMLAuthenticationTracker samlTracker) throws SamlAuthenticationException, IOException {
    	// Token-based authentication is rejected outright here, and the exception carries the
    	// caller's tracker.
    	throw new SamlAuthenticationException("authenticateByToken in AbstractLoginHandler is not implemented and should never be called", samlTracker);
    }

    /**
     * Renders web/additionalAuthentication.vm with the tracker id, a confirmation token made from
     * that id, the tracker's confirmation message and the relative base URL. The tracker must be
     * an AuthenticationTracker because of the cast that reads the message.
     */
    public void showAdditionalAuthenticationResult(
            SAMLAuthenticationTracker tracker,
            HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        HttpSession session = req.getSession(false);
        if (session != null) {
            // Records the current time in epoch milliseconds, as a string, under a key unique to
            // this tracker. With no existing session this mark is skipped, but the page is still
            // rendered.
            session.setAttribute("ADDITIONALAUTH_" + tracker.getTrackerId(), String.valueOf(System.currentTimeMillis()));
        }

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("trackerid", tracker.getTrackerId());
        ctx.put("ackToken", additionalAuthenticationService.createConfirmToken(tracker.getTrackerId()));
        ctx.put("ackMessage", ((AuthenticationTracker) tracker).getConfirmationMessage());
        ctx.put("baseurl", this.samlSsoService.getRelativeBaseUrl());
        // The content type is set before getWriter is called so that the writer encodes the page
        // as UTF-8.
        resp.setContentType("text/html;charset=utf-8");
        templateRenderer.render("web/additionalAuthentication.vm", ctx, resp.getWriter());
    }

}
