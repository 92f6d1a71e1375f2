package com.priritor.atlasplugins.samlsso.oidc;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Elvis;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composes the OAuth flows from sending the user
 * to the IdP, handling the redirect and the main flows
 * like implicit and auth.
 */
public class OidcService {
    private static final Logger logger = LoggerFactory.getLogger(OidcService.class);
    private final static HTTPWrapper httpWrapper = new HTTPWrapper();
    private static final String PATH_TO_OIDC_SERVLET = "/plugins/servlet/samlsso/oidc";

    private OidcService() {
    }

    /**
     * Sends the user to the IdP to do the OIDC login.
     * Starts the OAuth Flow.
     *
     * @param oidcConfig OIDC configuration
     * @param resp       The servlet response from confluence.
     * @param baseUrl    The public base url to generate some urls.
     * @param tracker    Used for tracing. Cannot be null.
     * @throws IOException When something goes wrong in redirect
     */
    public static void initiateLogin(
            OidcRunningIdpConfiguration oidcConfig,
            HttpServletResponse resp,
            String baseUrl,
            AuthenticationTracker tracker) throws IOException {
        initiateLogin(oidcConfig, resp, baseUrl, tracker, false);
    }

    /**
     * Sends the user to the IdP; for a re-authentication the IdP is asked to authenticate the
     * user again (prompt=login) and the state is marked with ":REAUTHENTICATE".
     */
    public static void initiateLogin(
            OidcRunningIdpConfiguration oidcConfig,
            HttpServletResponse resp,
            String baseUrl,
            AuthenticationTracker tracker,
            boolean reauthenticate) throws IOException {
        HttpUrl url = HttpUrl.parse(oidcConfig.getAuthEndpoint());
        if (url == null) {
            throw new IllegalArgumentException("url is not an url");
        }
        // A fresh nonce per login is sent to the IdP and stored in the tracker; the ID token must
        // echo it back to pass verification.
        String nonce = Nonce.create();

        url = url.newBuilder()
                .addQueryParameter("response_type", oidcConfig.getOauthFlow().getFlowName())
                .addQueryParameter("scope", oidcConfig.getScopesAsString())
                .addQueryParameter("client_id", oidcConfig.getClientId())
                .addQueryParameter("state", reauthenticate ? tracker.getTrackerId() + ":REAUTHENTICATE" : tracker.getTrackerId())
                .addQueryParameter("redirect_uri", getFullPathToOidcServlet(baseUrl))
                .addQueryParameter("response_mode", "form_post")
                .addQueryParameter("nonce", nonce)
                .build();
        if (reauthenticate) {
            url = url.newBuilder().addQueryParameter("prompt", "login").build();
        }
        // The nonce is stored before the redirect so it is in place when the IdP answers.
        tracker.setNonce(nonce);
        tracker.setClientId(oidcConfig.getClientId());
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirecting user to {}", url);
        tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
        resp.sendRedirect(url.toString());
    }


    /**
     * Fetch additional user info from the userInfo endpoint from the IdP.
     * Requires an access token to succeed.
     *
     * @param accessToken The access token. If null, this method fails.
     * @param config      OIDC configuration.
     * @return Information about the user.
     */
    @Nonnull
    private static StructuredData getInformationFromUserInfoEndpoint(String accessToken, OidcRunningIdpConfiguration config) {
        // A missing access token or failed call yields empty data, which handleCodeFlow treats as
        // nothing to merge.
        if (accessToken == null) {
            logger.error("Access Token is null");
            return StructuredData.create();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        ResponseWrapper response = httpWrapper.get(config.getUserInfoEndpoint(), headers);
        if (!response.isSuccess()) {
            return StructuredData.create();
        }
        return Elvis.ifNull(response.getParsedJson(), StructuredData.create());
    }

    /**
     * Fetch access and id token from the IdP in curious
     * exchange for the code.
     *
     * @param config  OIDC configuration.
     * @param code    The code, which we got from the IdP.
     * @param tracker Tracker for tracing.
     * @return A structured data, which contains the result from the token endpoint.
     */
    @Nonnull
    private static StructuredData getIdAndAccessToken(@Nonnull OidcRunningIdpConfiguration config, @Nonnull String code, @Nonnull AuthenticationTracker tracker, @Nonnull String baseUrl) {
        HttpUrl url = HttpUrl.parse(config.getTokenEndpoint());
        if (url == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not parse url to get access/id token");
            return StructuredData.create();
        }
        // redirect_uri must be the same value sent in initiateLogin, or the token endpoint may
        // reject the code.
        Map<Object, Object> formFields = new HashMap<>();
        formFields.put("client_id", config.getClientId());
        formFields.put("client_secret", config.getClientSecret());
        formFields.put("grant_type", "authorization_code");
        formFields.put("redirect_uri", getFullPathToOidcServlet(baseUrl));
        formFields.put("code", code);
        ResponseWrapper response = httpWrapper.postAsForm(url.toString(), formFields);
        // Any failure returns empty data, which handleCodeFlow reports as no tokens.
        if (!response.isSuccess()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Could not trade code for id/access token because: {}\n{}\n{}",
                    response.getCode(), response.getBody(), response.getMessage());
            return StructuredData.create();
        }
        return Elvis.ifNull(response.getParsedJson(), StructuredData.create());
    }

    /**
     * Generate full path to the OIDC servlet.
     *
     * @param baseUrl Confluence base URL.
     * @return Fully qualified OIDC servlet path.
     */
    @Nonnull
    public static String getFullPathToOidcServlet(@Nonnull String baseUrl) {
        // baseUrl is joined as is, so a trailing slash would give a double slash.
        return baseUrl + PATH_TO_OIDC_SERVLET;
    }

    /**
     * Handles the OAuth/OIDC code flow which is initiated from
     * the IdP per redirect URL.
     *
     * @param config               The running configuration of the current IdP in use.
     * @param code                 The code from the code flow. Can be found in the query parameters.
     * @param tracker              The tracker to use.
     * @param runningConfiguration Our global configuration.
     * @param baseUrl              The Confluence base URL.
     * @return The flow result containing the user claims or an error message.
     */
    @Nonnull
    public static OAuthFlowResult handleCodeFlow(@Nonnull OidcRunningIdpConfiguration config,
                                                 @Nonnull String code,
                                                 @Nonnull AuthenticationTracker tracker,
                                                 @Nonnull RunningConfiguration runningConfiguration,
                                                 @Nonnull String baseUrl) throws JsonProcessingException {
        StructuredData idAndAccessToken = getIdAndAccessToken(config, code, tracker, baseUrl);
        if (idAndAccessToken.isEmpty()) {
            return new OAuthFlowResult("No id and access token present");
        }
        // The status is set only once the token endpoint answered with content.
        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);
        String idToken = idAndAccessToken.asStringMap().get("id_token");
        String accessToken = idAndAccessToken.asStringMap().get("access_token");
        if (idToken == null || idToken.trim().isEmpty()) {
            return new OAuthFlowResult("No id token present");
        }
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return new OAuthFlowResult("No access token present");
        }
        // Values are trimmed only after the emptiness checks, so whitespace-only tokens count as
        // missing.
        idToken = idToken.trim();
        accessToken = accessToken.trim();
        // kept for the id_token_hint of a single logout
        tracker.setIdToken(idToken);
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted id token successfully");
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted access token successfully");
        if (logger.isDebugEnabled()) {
            logger.debug("Got an id_token: {}", idToken);
            logger.debug("Got an access token");
        }
        // Signature, issuer, audience and nonce are all checked here; any failure leaves no
        // claims.
        DecodedJWT decodedToken = IdTokenHelper.decodeAndVerifyIdToken(idToken, config, tracker, runningConfiguration);
        if (decodedToken == null) {
            return new OAuthFlowResult("Could not decode and verify the ID token. Please refer to the logs.");
        }
        StructuredData claims = IdTokenHelper.extractClaimsFromIdToken(decodedToken);
        if (logger.isDebugEnabled()) {
            logger.debug("Got the following id token claims: \n{}", Utils.asJson(claims));
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Got id token claims");
        if (config.isFetchUserInfo()) {
            StructuredData additionalUserInfos = getInformationFromUserInfoEndpoint(accessToken, config);
            if (!additionalUserInfos.isEmpty()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Got the following from user endpoint token claims: \n{}", Utils.asJson(additionalUserInfos.asStringMap()));
                // Only non-empty user info is merged, so a failed user info call keeps the plain
                // ID token claims.
                claims = additionalUserInfos.mergeInto(claims);
            }
        }
        return new OAuthFlowResult(claims);
    }
}
