/*
 * Runs the authorization code grant. getAuthorizationCodeUrl builds the consent URL that a user
 * opens, requestAccessToken exchanges the returned code for tokens, and refreshAccessToken later
 * uses the stored refresh token to get new ones. Both token requests go through the inherited
 * executeTokenRequest, so their results land in the shared connector storage. Whether a new user
 * authorization is needed depends only on whether a refresh token is stored.
 */
package de.priritor.usersync.spi.oauth;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OAuthAuthorizationCodeFlowImpl extends AbstractOAuthFlow implements OAuthAuthorizationCodeFlow {
    /**
     * Appended to baseUrl to form the redirect URI. The consent URL, the code exchange and the
     * refresh all build it with the same expression from final fields, so the three values always
     * match. With baseUrl B it becomes B/plugins/servlet/de.priritor.usersync/oauth2/authorize.
     */
    public static final String RELATIVE_AUTHORIZE_URL = "/plugins/servlet/de.priritor.usersync/oauth2/authorize";
    private static final Logger logger = LoggerFactory.getLogger(OAuthAuthorizationCodeFlowImpl.class);

    @Nonnull
    private final String authorizeUrl;
    /**
     * Sent unchanged as the state query parameter of the consent URL; nothing in this class
     * compares it with a returned value.
     */
    @Nonnull
    private final String state;

    protected OAuthAuthorizationCodeFlowImpl(@Nonnull HTTPWrapper httpWrapper, @Nonnull String baseUrl, @Nonnull String tokenUrl, @Nonnull String authorizeUrl, @Nullable String clientId, @Nullable String clientSecret, @Nonnull Set<String> scope, @Nonnull String state, @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        super(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
        this.authorizeUrl = authorizeUrl;
        this.state = state;
    }

    /**
     * Both client credentials must be non-empty before any request is sent. The code itself is
     * passed on as given, without checks.
     */
    @Override
    public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "authorization_code");
        formData.put("code", code);
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL);
        executeTokenRequest(formData);
    }

    /**
     * Fails without a network call when no refresh token is stored. The scope is sent space-joined
     * in the set's iteration order; for example, {read, write} gives "read write".
     */
    @Override
    public void refreshAccessToken() throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        String refreshToken = connectorStorageWrapper.getValue("REFRESH_TOKEN")
                .orElseThrow(() -> new AccessTokenException("Could not refresh access token because refresh token is missing."));

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "refresh_token");
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("refresh_token", refreshToken);
        formData.put("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL);
        formData.put("scope", String.join(" ", getScope()));
        executeTokenRequest(formData);
    }

    /**
     * Returns null instead of a partial URL while no client ID is set. A malformed authorize URL
     * makes HttpUrl.parse return null, which surfaces as a NullPointerException. The builder
     * encodes the added query parameters and appends them after any already present in the
     * authorize URL.
     */
    @Override
    @Nullable
    public String getAuthorizationCodeUrl() {
        if (StringUtil.isNullOrEmpty(clientId)) {
            logger.debug("Client ID is not set yet, returning null");
            return null;
        }

        HttpUrl httpUrl = HttpUrl.parse(getAuthorizeUrl());
        if (httpUrl == null) {
            throw new NullPointerException("Parsing url returned null");
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder()
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL)
                .addQueryParameter("access_type", "offline")
                .addQueryParameter("state", state)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("prompt", "consent")
                .addQueryParameter("scope", String.join(" ", getScope()));

        return urlBuilder.build().toString();
    }

    /**
     * Only the refresh token counts here. A stored access token without a refresh token still
     * requires authorization, because refreshAccessToken could not renew it.
     */
    @Override
    public boolean isAuthorizationRequired() {
        return !connectorStorageWrapper.getValue("REFRESH_TOKEN").isPresent();
    }

    @Override
    @Nonnull
    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    /**
     * Looks only at local storage: it reports OK whenever a refresh token is stored, without
     * contacting the token endpoint.
     */
    @Override
    @Nonnull
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        if (isAuthorizationRequired()) {
            return ConnectionTestResultEntity.EndpointResult.createError("Authorization Valid", "", false, "FAIL", null,
                    "Please start the re-authorization, there is no access token present");
        } else {
            return ConnectionTestResultEntity.EndpointResult.create("Authorization Valid", "", true, "OK", null);
        }
    }
}
