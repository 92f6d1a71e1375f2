/*
 * Keeps the token bookkeeping that the OAuth flows share. Token endpoint responses are parsed, and
 * their access token, refresh token and expiry are written to the connector storage under
 * ACCESS_TOKEN, REFRESH_TOKEN and ACCESS_TOKEN_EXPIRY_DATE; isStoredAccessTokenInvalid and
 * resetAuthorization later read and clear those keys. Subclasses build the grant-specific form and
 * pass it to executeTokenRequest, which posts it and hands a successful response to
 * updateConnectorStorage. refreshAccessTokenIfInvalid and reauthenticateConnector both end in the
 * subclass's refreshAccessToken. validateToken runs both when a new token is stored and when the
 * stored one is checked, so an override applies at both points.
 */
package de.priritor.usersync.spi.oauth;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;

import groovy.lang.Script;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractOAuthFlow implements OAuthFlow {
    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthFlow.class);

    /**
     * These lookup expressions are prepared once and reused for every response; each one reads a
     * single field of the token response.
     */
    private static final Script OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION = StructuredData.prepareFind("access_token");
    private static final Script OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION = StructuredData.prepareFind("refresh_token");
    private static final Script OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION = StructuredData.prepareFind("expires_in");

    @Nonnull
    protected final HTTPWrapper httpWrapper;
    @Nonnull
    protected final String baseUrl;
    @Nonnull
    protected final String tokenUrl;
    @Nullable
    protected final String clientId;
    @Nullable
    protected final String clientSecret;
    @Nonnull
    protected final ConnectorStorageWrapper connectorStorageWrapper;
    @Nonnull
    private final Set<String> scope;

    /**
     * No argument is checked or copied here; the scope set is kept as given, and getScope returns
     * that same instance.
     */
    protected AbstractOAuthFlow(@Nonnull HTTPWrapper httpWrapper, @Nonnull String baseUrl, @Nonnull String tokenUrl, @Nullable String clientId, @Nullable String clientSecret, @Nonnull Set<String> scope, @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        this.httpWrapper = httpWrapper;
        this.baseUrl = baseUrl;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.connectorStorageWrapper = connectorStorageWrapper;
    }

    /**
     * A new token is fetched only when the stored one is missing, empty, expired or rejected by
     * validateToken; otherwise no request is sent.
     */
    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        if (isStoredAccessTokenInvalid()) {
            refreshAccessToken();
        }
    }

    @Override
    @Nonnull
    public String getTokenUrl() {
        return tokenUrl;
    }

    @Override
    @Nonnull
    public Set<String> getScope() {
        return scope;
    }

    /**
     * Refreshes even when the stored token is still valid. Any AccessTokenException is logged and
     * turned into false instead of being thrown.
     */
    @Override
    public boolean reauthenticateConnector() {
        try {
            refreshAccessToken();
            return true;
        } catch (final AccessTokenException e) {
            logger.error("Refreshing the access token failed", e);
            return false;
        }
    }

    /**
     * Posts the grant's form fields to tokenUrl. A non-success status throws with the HTTP code
     * and body and leaves the stored values as they were. Success replaces them through
     * updateConnectorStorage.
     */
    protected void executeTokenRequest(@Nonnull Map<Object, Object> formFields) throws AccessTokenException {
        logger.debug("Requesting new Access Token from {}", getTokenUrl());
        ResponseWrapper responseWrapper = httpWrapper.postAsForm(tokenUrl, formFields);

        if (!responseWrapper.isSuccess()) {
            throw new AccessTokenException(responseWrapper.getCode(),
                    "Unexpected response while fetching token: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage() + ": " + responseWrapper.getBody());
        }

        if (logger.isTraceEnabled()) {
            logger.trace("HTTP response is {}: {}", responseWrapper.getCode(), responseWrapper.getMessage());
        }

        updateConnectorStorage(responseWrapper);
    }

    /**
     * The token is trimmed first, so surrounding whitespace counts toward neither the length check
     * nor the kept characters. Tokens of 10 or fewer characters are hidden completely; for
     * example, the 16-character token abcdefghijklmnop becomes abcde...lmnop.
     */
    @Nonnull
    protected String redactToken(@Nonnull String token) {
        token = token.trim();

        if (token.length() <= 10) {
            return "<SENSIBLE_DATA_REMOVED>";
        }

        // Keep only the first and last 5 characters
        final String prefix = token.substring(0, 5);
        final String suffix = token.substring(token.length() - 5);
        return prefix + "..." + suffix;
    }

    /**
     * The access token is checked and validated before anything is written. If validateToken
     * rejects it, nothing is stored; if the token is missing, resetAuthorization clears all three
     * keys before the exception is thrown.
     */
    private void updateConnectorStorage(@Nonnull ResponseWrapper responseWrapper) throws AccessTokenException {
        StructuredData responseData = responseWrapper.getBodyAsStructuredData();

        String accessToken = responseData.findString(OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION);
        if (StringUtil.isNullOrEmpty(accessToken)) {
            logger.warn("No access token in response");
            resetAuthorization();
            throw new AccessTokenException(responseWrapper.getCode(), responseWrapper.getMessage());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Storing Access Token {}", redactToken(accessToken));
        }
        // The token is validated without an expiry because the new expiry is written only
        // afterwards. In this class that check does nothing, but an override such as the JWT claim
        // check can reject the token before it is stored.
        validateToken(accessToken, null);
        connectorStorageWrapper.setValue("ACCESS_TOKEN", accessToken);

        // Update refresh token if needed
        String refreshToken = responseData.findString(OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION);
        // If a response carries no refresh token, the one stored earlier stays, so later refreshes
        // can still use it.
        if (!StringUtil.isNullOrEmpty(refreshToken)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Storing Refresh Token {}", redactToken(refreshToken));
            }
            connectorStorageWrapper.setValue("REFRESH_TOKEN", refreshToken);
        }

        // Update expires_in if needed
        String expiresIn = responseData.findString(OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION);
        if (!StringUtil.isNullOrEmpty(expiresIn)) {
            try {
                // expires_in is given in seconds and stored as absolute epoch milliseconds. For
                // example, expires_in 3600 received at epoch millis 1000000 stores "4600000".
                long expiresInLong = Long.parseLong(expiresIn);
                final Instant expirationDate = Instant.now().plusSeconds(expiresInLong);
                logger.debug("Updating expiration date to {}", expirationDate);
                final String expirationDateString = String.valueOf(expirationDate.toEpochMilli());
                connectorStorageWrapper.setValue("ACCESS_TOKEN_EXPIRY_DATE", expirationDateString);
            } catch (NumberFormatException e) {
                // A value that cannot be parsed keeps whatever expiry was stored before, while an
                // absent value removes it in the else branch below.
                logger.debug("Could not parse expiration date {}", expiresIn);
            }
        } else {
            logger.debug("No expires_in in response, removing stored expiry date");
            // Once the expiry is removed, the expiry check in validateToken is skipped, so that
            // check treats the token as never expiring.
            connectorStorageWrapper.removeValue("ACCESS_TOKEN_EXPIRY_DATE");
        }
    }

    @Override
    public void resetAuthorization() {
        connectorStorageWrapper.removeValue("ACCESS_TOKEN");
        connectorStorageWrapper.removeValue("REFRESH_TOKEN");
        connectorStorageWrapper.removeValue("ACCESS_TOKEN_EXPIRY_DATE");
    }

    /**
     * Expects epoch milliseconds as a string, the format updateConnectorStorage writes. A null or
     * empty value skips the check, and a non-numeric value throws instead of counting as expired.
     */
    @Override
    public void validateToken(@Nonnull String token, @Nullable String expiryDate) throws AccessTokenException {
        // Only validate the expiration date, if one is present
        if (!StringUtil.isNullOrEmpty(expiryDate)) {
            long accessTokenExpirationDate;
            try {
                accessTokenExpirationDate = Long.parseLong(expiryDate);
            } catch (NumberFormatException e) {
                throw new AccessTokenException("Invalid expiry date format: " + expiryDate, e);
            }
            final Instant expirationDate = Instant.ofEpochMilli(accessTokenExpirationDate);
            // The token stays valid up to and including the exact expiry instant; only a later
            // moment throws.
            if (Instant.now().isAfter(expirationDate)) {
                throw new AccessTokenException("Access token expired at " + expirationDate);
            }
        }
    }

    /**
     * Returns true for a missing or empty token or for any validation failure, and false
     * otherwise. When no expiry is stored, null is passed, which turns off the base expiry check.
     */
    protected boolean isStoredAccessTokenInvalid() {
        try {
            Optional<String> optionalAccessToken = connectorStorageWrapper.getValue("ACCESS_TOKEN");
            Optional<String> optionalExpiryDate = connectorStorageWrapper.getValue("ACCESS_TOKEN_EXPIRY_DATE");
            if (!optionalAccessToken.filter(token -> !StringUtil.isNullOrEmpty(token)).isPresent()) {
                return true;
            } else {
                validateToken(optionalAccessToken.get(), optionalExpiryDate.orElse(null));
                return false;
            }
        } catch (AccessTokenException e) {
            logger.debug("Access token validation failed: {}", e.getMessage());
            return true;
        }
    }

}
