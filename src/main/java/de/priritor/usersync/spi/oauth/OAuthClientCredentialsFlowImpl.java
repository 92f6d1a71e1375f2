/*
 * Runs the client credentials grant, where the client ID and secret alone get an access token.
 * refreshAccessToken never reads a stored refresh token; it simply requests a new token each time.
 * validateToken adds checks on the time claims of JWT access tokens on top of the inherited expiry
 * check. Because the base class calls validateToken both before storing a new token and when
 * checking a stored one, those claim checks apply at both points.
 */
package de.priritor.usersync.spi.oauth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OAuthClientCredentialsFlowImpl extends AbstractOAuthFlow implements OAuthClientCredentialsFlow {
    private static final Logger logger = LoggerFactory.getLogger(OAuthClientCredentialsFlowImpl.class);

    protected OAuthClientCredentialsFlowImpl(@Nonnull HTTPWrapper httpWrapper, @Nonnull String baseUrl, @Nonnull String tokenUrl, @Nullable String clientId, @Nullable String clientSecret, @Nonnull Set<String> scope, @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        super(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
    }

    @Override
    public void refreshAccessToken() throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            throw new AccessTokenException("Incomplete configuration, cannot request access token.");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("grant_type", "client_credentials");
        // With an empty scope set the parameter is left out entirely, rather than sent with an
        // empty value.
        if (!getScope().isEmpty()) {
            formData.put("scope", String.join(" ", getScope()));
        }
        executeTokenRequest(formData);
    }

    /**
     * Runs the inherited expiry check first. If the token then decodes as a JWT, issued-at and
     * not-before must not be later than now and expiry must not be earlier than now; the signature
     * is not verified. Absent claims are skipped, and a token that is not a JWT passes after the
     * base check.
     */
    @Override
    public void validateToken(@Nonnull String token, @Nullable String expiryDate) throws AccessTokenException {
        super.validateToken(token, expiryDate);

        DecodedJWT jwt;
        try {
            jwt = JWT.decode(token);
        } catch (JWTDecodeException exception) {
            // The token is not a JWT, so its claims cannot be checked. Log and return
            logger.debug("JWT validation of access token not possible. The token may not be a JWT. {}", redactToken(token), exception);
            return;
        }

        // One instant is taken and used for all three comparisons, so they are judged against the
        // same moment.
        final Instant now = Instant.now();

        if (jwt.getIssuedAt() != null) {
            Instant iat = jwt.getIssuedAt().toInstant();
            if (iat.isAfter(now)) {
                throw new AccessTokenException("'iat' claim is in the future: " + iat);
            }
        }

        if (jwt.getNotBefore() != null) {
            Instant nbf = jwt.getNotBefore().toInstant();
            if (nbf.isAfter(now)) {
                throw new AccessTokenException("'nbf' claim is in the future: " + nbf);
            }
        }

        if (jwt.getExpiresAt() != null) {
            Instant exp = jwt.getExpiresAt().toInstant();
            if (exp.isBefore(now)) {
                throw new AccessTokenException("'exp' claim is in the past: " + exp);
            }
        }
    }

    /**
     * Clears the stored tokens first, so the test always requests a fresh token instead of reusing
     * a stored one. A failed attempt therefore leaves no token stored.
     */
    @Override
    @Nonnull
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        resetAuthorization();
        try {
            refreshAccessToken();
        } catch (AccessTokenException ex) {
            return ConnectionTestResultEntity.EndpointResult.createError("Fetch Access Token", getTokenUrl(), false, ex.getStatusCode() + "", ex.getMessage(), "Please check the details below");
        }
        return ConnectionTestResultEntity.EndpointResult.create("Fetch Access Token", getTokenUrl(), true, "OK", null);
    }

    /**
     * Authorization is required only while no access token is stored. Expiry is not considered
     * here; refreshAccessTokenIfInvalid handles that.
     */
    @Override
    public boolean isAuthorizationRequired() {
        return !connectorStorageWrapper.getValue("ACCESS_TOKEN").isPresent();
    }
}
