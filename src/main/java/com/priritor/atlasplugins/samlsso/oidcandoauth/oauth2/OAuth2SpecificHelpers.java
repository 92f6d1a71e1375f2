/*
 * Drives both legs of the OAuth2 authorization code login for one OAuth2RunningIdpConfiguration,
 * with the AuthenticationTracker carrying state between them. initiateLogin stores the client id
 * on the tracker, and with PKCE also the code verifier, before redirecting. handleCodeFlow reads
 * that verifier back when the IdP's code arrives. handleCodeFlow reports its failures as an
 * OAuthFlowResult with a message rather than throwing. One HTTPWrapper is shared by all calls.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

import com.priritor.atlasplugins.samlsso.configuration.oauth.KeyValue;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidc.Nonce;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plain OAuth2 ("social") login: the user is sent to the authorization endpoint, the code of
 * the answer is traded for an access token, and the user's claims come from the user info
 * endpoints.
 */
public class OAuth2SpecificHelpers {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2SpecificHelpers.class);
    private static final HTTPWrapper httpWrapper = new HTTPWrapper();
    /**
     * Both methods append this path to the base URL for redirect_uri. The token request must
     * repeat the value sent with the authorization request, so the two uses must not diverge.
     */
    private static final String PATH_TO_OAUTH2_SERVLET = "/plugins/servlet/samlsso/oauth2";

    private OAuth2SpecificHelpers() {
    }

    /**
     * Sends the user to the authorization endpoint; the state parameter is the tracker id.
     */
    public static void initiateLogin(@Nonnull OAuth2RunningIdpConfiguration config, @Nonnull HttpServletResponse resp,
            @Nonnull String baseUrl, @Nonnull AuthenticationTracker tracker) throws IOException {
        // HttpUrl.parse returns null for a string it cannot parse. That case becomes an
        // IllegalArgumentException before any tracker state is touched.
        HttpUrl url = HttpUrl.parse(config.getAuthEndpoint());
        if (url == null) {
            throw new IllegalArgumentException("The authorization endpoint " + config.getAuthEndpoint() + " is no URL");
        }
        HttpUrl.Builder builder = url.newBuilder()
                .addQueryParameter("response_type", config.getOauthFlow().getFlowName())
                .addQueryParameter("scope", config.getScopesAsString())
                .addQueryParameter("client_id", config.getClientId())
                .addQueryParameter("state", tracker.getTrackerId())
                .addQueryParameter("redirect_uri", baseUrl + PATH_TO_OAUTH2_SERVLET);
        // The verifier is kept on the tracker so handleCodeFlow can send it to the token endpoint.
        // With the PLAIN method the challenge is the verifier itself; otherwise it is the S256
        // hash of the verifier.
        if (config.usePkce()) {
            String codeVerifier = Nonce.create();
            tracker.setCodeVerifier(codeVerifier);
            boolean plain = config.getPkceMethod() == PkceType.PLAIN;
            builder.addQueryParameter("code_challenge", plain ? codeVerifier : s256(codeVerifier))
                    .addQueryParameter("code_challenge_method", plain ? PkceType.PLAIN_VALUE : PkceType.S256_VALUE);
        }
        // Configured extra parameters come after the standard ones, and addQueryParameter appends
        // a parameter rather than replacing an existing one.
        for (KeyValue parameter : config.getAdditionalAuthRequestParameters()) {
            builder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        String redirectTarget = builder.build().toString();
        tracker.setClientId(config.getClientId());
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirecting user to {}", redirectTarget);
        // The tracker status is set before the redirect is sent.
        tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
        resp.sendRedirect(redirectTarget);
    }

    /**
     * Trades the code for an access token and reads the user's claims with it.
     */
    @Nonnull
    public static OAuthFlowResult handleCodeFlow(@Nonnull OAuth2RunningIdpConfiguration config, @Nonnull String code,
            @Nonnull AuthenticationTracker tracker, @Nonnull String baseUrl) {
        // The form fields are collected in a map, so an extra token parameter put later replaces a
        // standard field of the same name.
        Map<Object, Object> formFields = new HashMap<>();
        formFields.put("client_id", config.getClientId());
        formFields.put("client_secret", config.getClientSecret());
        formFields.put("grant_type", "authorization_code");
        formFields.put("redirect_uri", baseUrl + PATH_TO_OAUTH2_SERVLET);
        formFields.put("code", code);
        // The tracker holds a verifier when initiateLogin used PKCE for it. Without a verifier, no
        // code_verifier field is sent.
        if (tracker.getCodeVerifier() != null) {
            formFields.put("code_verifier", tracker.getCodeVerifier());
        }
        for (KeyValue parameter : config.getAdditionalTokenEndpointRequestParameters()) {
            formFields.put(parameter.getKey(), parameter.getValue());
        }
        ResponseWrapper tokenResponse = httpWrapper.postAsForm(config.getTokenEndpoint(), formFields);
        if (!tokenResponse.isSuccess()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not trade code for access token because: {}\n{}\n{}",
                    tokenResponse.getCode(), tokenResponse.getBody(), tokenResponse.getMessage());
            return new OAuthFlowResult("Could not trade the code for an access token");
        }
        // Reached only on a successful token response. This status is set even when the body then
        // turns out to lack an access token.
        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);
        StructuredData tokens = tokenResponse.getParsedJson();
        // A body that is not JSON leaves tokens null and counts as a missing token, and so does a
        // blank access_token value.
        String accessToken = tokens == null ? null : tokens.asStringMap().get("access_token");
        if (accessToken == null || accessToken.trim().isEmpty()) {
            return new OAuthFlowResult("No access token present");
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted access token successfully");

        Map<String, String> headers = new HashMap<>();
        for (KeyValue header : config.getUserInfoEndpointRequestHeaders()) {
            headers.put(header.getKey(), header.getValue());
        }
        // This header is put after the configured ones, so a configured header named exactly
        // Authorization is replaced. With a scheme of Bearer, the value is Bearer, a space and the
        // trimmed token.
        headers.put("Authorization", config.getAuthScheme() + " " + accessToken.trim());
        StructuredData claims = StructuredData.create();
        // Each endpoint is called in turn with the same headers and the same extra query
        // parameters. The first endpoint that is not a URL, fails, or returns no JSON ends the
        // flow and discards the claims gathered so far.
        for (String userInfoEndpoint : config.getUserInfoEndpoints()) {
            HttpUrl parsedUrl = HttpUrl.parse(userInfoEndpoint);
            if (parsedUrl == null) {
                return new OAuthFlowResult("The user info endpoint " + userInfoEndpoint + " is no URL");
            }
            HttpUrl.Builder url = parsedUrl.newBuilder();
            for (KeyValue parameter : config.getAdditionalUserInfoEndpointRequestParameters()) {
                url.addQueryParameter(parameter.getKey(), parameter.getValue());
            }
            ResponseWrapper userInfo = httpWrapper.get(url.build(), headers);
            if (!userInfo.isSuccess() || userInfo.getParsedJson() == null) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Reading user info from {} failed: {} {}",
                        userInfoEndpoint, userInfo.getCode(), userInfo.getMessage());
                return new OAuthFlowResult("Could not read the user info from " + userInfoEndpoint);
            }
            // The parsed answer is merged with the claims from earlier endpoints, and the merged
            // data becomes the new claims.
            claims = userInfo.getParsedJson().mergeInto(claims);
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Got the user's claims");
        return new OAuthFlowResult(claims);
    }

    /**
     * Returns the SHA-256 digest of the verifier's ASCII bytes, encoded as Base64url without
     * padding. The 32-byte digest encodes to 43 characters, the same length as a verifier from
     * Nonce.create.
     */
    private static String s256(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
