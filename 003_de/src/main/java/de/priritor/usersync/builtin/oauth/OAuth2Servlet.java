/*
 * Handles the browser side of OAuth2 authorization for connectors. Every GET is rejected with 403
 * unless the privilege checker passes. The query parameters then choose a case: a method and
 * connectorId start or reset authorization, a code and state finish a three-legged flow, an
 * admin_consent answer or an error reply is reported, and anything else is sent back to the admin
 * list. The state sent to the provider is "connectorId:nonce", with the nonce kept in the HTTP
 * session, and the callback must match it. Results go back to the admin pages as redirects
 * carrying status, message and description in the query string.
 */
package de.priritor.usersync.builtin.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AuthorizationFailedException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.builtin.oauth.threelo.AbstractThreeLeggedOAuth2Connector;
import de.priritor.usersync.builtin.oauth.threelo.ThreeLeggedOAuth2Connector;
import de.priritor.usersync.builtin.oauth.threelo.ThreeLeggedOAuth2Exception;
import de.priritor.usersync.rest.InsufficientUserPrivilegeException;
import de.priritor.usersync.rest.PrivilegeChecker;
import de.priritor.usersync.spi.Connector;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class OAuth2Servlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2Servlet.class);
    /**
     * Prefix for the session key that holds one nonce per connector; the id is appended, giving
     * "de.priritor.usersync.oauth2.state.7" for connector 7.
     */
    private static final String STATE_NONCE_ATTRIBUTE = "de.priritor.usersync.oauth2.state.";
    private final ConnectorService connectorService;
    private final ApplicationProperties applicationProperties;
    private final PrivilegeChecker privilegeChecker;


    /**
     * Written into the redirect query by name, as SUCCESS or ERROR.
     */
    private enum OAuth2Status {
        SUCCESS, ERROR
    }

    @Inject
    public OAuth2Servlet(ConnectorService connectorService, @ComponentImport ApplicationProperties applicationProperties, PrivilegeChecker privilegeChecker) {
        this.connectorService = connectorService;
        this.applicationProperties = applicationProperties;
        this.privilegeChecker = privilegeChecker;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Disables caching so that browsers and proxies do not reuse these redirects.
        resp.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );

        try {
            privilegeChecker.checkPrivileges(req);
        } catch (InsufficientUserPrivilegeException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }
        String connectorIdString = req.getParameter("connectorId");
        String method = req.getParameter("method");
        String adminConsent = req.getParameter("admin_consent");
        String code = req.getParameter("code");
        String state = req.getParameter("state");

        String error = req.getParameter("error");
        String errorDescription = req.getParameter("error_description");
        try {
            if (method != null && connectorIdString != null) {
                // request or reset authorization
                int connectorId = Integer.parseInt(connectorIdString);
                Connector connector = connectorService.getConnector(connectorId);
                if ("requestAuthorization".equals(method)) {
                    if (connector instanceof OAuth2AuthorizationRequestSupportedConnector) {
                        OAuth2AuthorizationRequestSupportedConnector oAuth2Connector = (OAuth2AuthorizationRequestSupportedConnector) connector;
                        // Existing tokens are cleared before the new authorization starts, so a
                        // failure after this point leaves the connector with none.
                        oAuth2Connector.resetAuthorization();
                        try {
                            HttpUrl authorizationCodeUrl = oAuth2Connector.createAuthorizationCodeUrl();
                            // A fresh random nonce per request replaces any earlier one for this
                            // connector in the session, so only the latest authorization link can
                            // complete.
                            String nonce = UUID.randomUUID().toString();
                            req.getSession().setAttribute(STATE_NONCE_ATTRIBUTE + connectorId, nonce);
                            // The state parameter is set to the connector id and nonce, e.g.
                            // "7:<uuid>", which the provider returns with the code.
                            resp.sendRedirect(authorizationCodeUrl.newBuilder().setQueryParameter("state", connectorId + ":" + nonce).build().toString());
                        } catch (AuthorizationFailedException e) {
                            redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, "Requesting authorization failed", e.getMessage());
                        }
                    } else {
                        redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, "Wrong connector type", "This is not an OAuth2 based connector.");
                    }
                } else if( "resetAuthorization".equals(method)) {
                    if( connector instanceof OAuth2Connector) {
                        OAuth2Connector oauthConnector = (OAuth2Connector) connector;
                        oauthConnector.resetAuthorization();
                        redirectBackToConnector(resp, connectorId, OAuth2Status.SUCCESS, "Reset authentication successful", "All temporary tokens have been removed.");
                    }
                } else {
                    redirectBackToList(resp, "Bad request", "Invalid method");
                }
                // could be response from three legged authorization
            } else if (code != null && state != null) {
                // The limit of 2 splits only at the first colon, so "7:abc" gives id 7 and nonce
                // "abc". A state with no colon yields one part and fails the check below.
                String[] stateParts = state.split(":", 2);
                int connectorId = Integer.parseInt(stateParts[0]);
                // getSession(false) avoids creating a session for the caller. Without a session
                // there is no expected nonce, and verification fails.
                HttpSession session = req.getSession(false);
                Object expectedNonce = session == null ? null : session.getAttribute(STATE_NONCE_ATTRIBUTE + connectorId);
                if (session != null) {
                    // The nonce is removed before comparing, so each state value can be used for
                    // at most one callback, even a failed one.
                    session.removeAttribute(STATE_NONCE_ATTRIBUTE + connectorId);
                }
                if (stateParts.length != 2 || expectedNonce == null || !expectedNonce.equals(stateParts[1])) {
                    redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, "Authorization failed", "The authorization response could not be verified. Please request authorization again.");
                    return;
                }
                Connector connector = connectorService.getConnector(connectorId);
                // Only three-legged connectors can exchange the code. requestAccessToken does the
                // exchange, and its errors come back as ThreeLeggedOAuth2Exception with a message
                // and description.
                if (connector instanceof AbstractThreeLeggedOAuth2Connector) {
                    ThreeLeggedOAuth2Connector oAuth2Connector = (ThreeLeggedOAuth2Connector) connector;
                    try {
                        oAuth2Connector.requestAccessToken(code);
                        redirectBackToConnector(resp, connectorId, OAuth2Status.SUCCESS, "Authorization complete", "Successfully retrieved access token. You can now start your first sync.");
                    } catch (ThreeLeggedOAuth2Exception e) {
                        redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, e.getMessage(), e.getErrorDescription());
                    }
                } else {
                    redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, "Wrong connector type", "This is not an OAuth2 based connector.");
                }
                // could be response from two legged authorization
            } else if ("True".equals(adminConsent) && state != null) {
                resp.getWriter().write("Admin consent successfully granted. You can now close this window.");
                // could be an error response from OAuth2
            } else if( error != null && state != null  ) {
                // Only the id part of the state is used here; the nonce is not checked on this
                // path.
                int connectorId = Integer.parseInt(state.split(":", 2)[0]);
                connectorService.getConnector(connectorId);
                redirectBackToConnector(resp, connectorId, OAuth2Status.ERROR, error, errorDescription);
                // totally unexpected, redirect back to plugin overview
            } else {
                redirectBackToList(resp, "Bad request", "The authentication servlet received an unexpected request");
            }
        } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            logger.error("Loading connector failed!", e);
            redirectBackToList(resp, "Loading connector failed", "The OAuth2 response did refer to an unknown connector.");
        }
    }

    private void redirectBackToList(HttpServletResponse resp, String message, String description) throws IOException {
        // An id of -1 selects the admin list page in redirectBackToConnector, and the status is
        // always ERROR.
        redirectBackToConnector(resp, -1, OAuth2Status.ERROR, message, description);
    }

    private void redirectBackToConnector(HttpServletResponse resp, int connectorId, OAuth2Status status, String message, String description) throws IOException {
        StringBuilder targetUrl = new StringBuilder(getRedirectUrl());
        // Ids of zero or below go to the list, e.g. base + "admin?&oauthstatus=ERROR". A positive
        // id gives "admin/editconnector?id=7&oauthstatus=SUCCESS".
        if( connectorId  <= 0 ) {
            targetUrl.append("admin?");
        } else {
            targetUrl.append("admin/editconnector?id=").append(connectorId);
        }
        targetUrl.append("&oauthstatus=").append(status);
        // Message and description are added only when non-empty, URL-encoded as UTF-8, so "Bad
        // request" becomes "Bad+request".
        if( message != null && !message.isEmpty() ) {
            targetUrl.append("&oauthmsg=").append(URLEncoder.encode(message, "UTF-8"));
        }
        if( description != null && !description.isEmpty() ) {
            targetUrl.append("&oauthdesc=").append(URLEncoder.encode(description, "UTF-8"));
        }
        resp.sendRedirect(targetUrl.toString());
    }
    private String getRedirectUrl() {
        // Uses the absolute base URL, so the redirect works from the provider's callback as well
        // as from the admin page.
        return this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/de.priritor.usersync/";
    }
}
