package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for connectors that call a resource server with a bearer token kept in the connector
 * storage under ACCESS_TOKEN, REFRESH_TOKEN and ACCESS_TOKEN_EXPIRY_DATE; subclasses supply the
 * token URL, scope and the actual refresh call.
 */
public abstract class AbstractOAuthConnector<T extends OAuthConnectorConfiguration>
        extends AbstractHTTPConnector<T>
        implements OAuthConnector
{
    
    private static final Logger logger;
    
    static {
        logger = LoggerFactory.getLogger(AbstractOAuthConnector.class);
    }

    /**
     * Key to denote the Authorization Header in an HTTP request
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    public static final String HEADER_KEY_AUTHORIZATION = "Authorization";

    /**
     * Package-private, so only classes in this package can extend it directly; all arguments are
     * passed through unchanged.
     */
    AbstractOAuthConnector(
            final ConnectorService connectorService,
            final AtlasUserAdapter atlasUserAdapter,
            final T configuration,
            final boolean newConnector,
            final long lastUpdated,
            final String pathToAttributeMappingTemplate)
            throws ConfigurationFailedException
    {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }

    /**
     * The URL where the Access Token shall be requested
     *
     * @return Access Token Retrieval URL
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    @Nullable
    protected abstract String getTokenUrl();

    /**
     * Get the scope that shall be requested when accessing the resource server
     *
     * @return Scope or empty if no scope shall be requested
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    @Nonnull
    protected abstract Optional<String> getScope();

    /**
     * Makes a request to the Access Token Endpoint and sets ACCESS_TOKEN and REFRESH_TOKEN
     * in the Connector Storage.
     *
     * @throws AccessTokenException If the request fails
     */
    protected abstract void refreshAccessToken() throws AccessTokenException;

    /**
     * Call this method to retrieve a new token if required.
     * <p>
     * This method will request a new token if an old token has expired.
     * It does nothing, if the token is still valid.
     *
     * @throws AccessTokenException If the request fails
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    protected void refreshAccessTokenIfInvalid() throws AccessTokenException {
        // A token is also treated as invalid when no expiry date is stored, so a token without
        // expires_in is refreshed on every call here.
        if (isStoredAccessTokenInvalid()) {
            refreshAccessToken();
        }
    }

    /**
     * Convenience Method for common handling of access token requests.
     *
     * @param formFields A Map of Form Fields that should be posted to the Access Token Endpoint
     * @throws AccessTokenException If the request fails
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    protected void executeTokenRequest(@Nonnull final Map<Object, Object> formFields) throws AccessTokenException {
        // The URL is logged before the null check so a misconfigured connector still shows the
        // attempt in the debug log.
        String tokenUrl = getTokenUrl();
        logger.debug("Requesting new Access Token from {}", tokenUrl);
        if (tokenUrl == null) {
            throw new AccessTokenException("Invalid configuration. Token URL must not be empty");
        }
        final ResponseWrapper responseWrapper = getHttpWrapper().postAsForm(tokenUrl, formFields);
        // Code, message and body go into the exception text so the caller can show why the token
        // endpoint refused.
        if (!responseWrapper.isSuccess()) {
            throw new AccessTokenException(
                    "Unexpected response while fetching token: "
                            + responseWrapper.getCode()
                            + ": "
                            + responseWrapper.getMessage()
                            + ": "
                            + responseWrapper.getBody());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("HTTP response is {}: {}", responseWrapper.getCode(), responseWrapper.getMessage());
        }
        // Storage is only touched after a successful response; a failed request leaves the old
        // tokens in place.
        updateConnectorStorage(responseWrapper);
    }

    /**
     * Provides an authenticated HTTP GET response.
     *
     * @param url URL where the GET request should be send to
     * @return Response
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    @Nonnull
    protected ResponseWrapper performGetRequest(
            @Nonnull final String url)
    {
        return performGetRequest(url, false);
    }

    /**
     * Provides an authenticated HTTP GET response.
     * Automatically renews the token if required.
     *
     * @param url     URL where the GET request should be send to
     * @param isRetry Indicates whether we're doing a retry or not
     * @return Response
     */
    @Nonnull
    protected ResponseWrapper performGetRequest(
            @Nonnull final String url,
            final boolean isRetry)
    {
        // The header is built from the stored token at call time, so a retry after
        // refreshAccessToken picks up the new token.
        final ResponseWrapper responseWrapper = getHttpWrapper()
                .get(url, Collections.singletonMap(HEADER_KEY_AUTHORIZATION, getAuthorizationHeaderValue()));
        if (logger.isDebugEnabled()) {
            logger.debug("Response Code: {}, Message: {}, Body: {}",
                    responseWrapper.getCode(),
                    responseWrapper.getMessage(),
                    responseWrapper.getBody());
        }
        // Only 401 and 403 trigger a token refresh; every other code, including server errors,
        // goes back to the caller as is.
        if (responseWrapper.getCode() != 401
                && responseWrapper.getCode() != 403)
        {
            return responseWrapper;
        }
        // The retry flag limits the recursion to one extra request, so a permanently rejected
        // token cannot loop.
        if (isRetry) {
            responseWrapper.setErrorMessage("Authorization failed after retry, please check your settings");
            return responseWrapper;
        }
        try {
            // A failed refresh is not thrown here; the retry then runs with whatever token is
            // stored and reports the failure through the response.
            refreshAccessToken();
        } catch (AccessTokenException ignore) {
            // the retry reports the error message, if authorization still fails
            return performGetRequest(url, true);
        }
        return performGetRequest(url, true);
    }

    /**
     * Get the Authorization Header Value
     *
     * @return Value to pass in an Authorization Header to the Access Server
     */
    @Nonnull
    protected String getAuthorizationHeaderValue() {
        // A missing token still yields the header value "Bearer " so the server answers 401 and
        // the retry path above runs.
        final String accessToken = getStoredAccessToken().orElse("");
        if (accessToken.isEmpty()) {
            logger.warn("Access Token is empty, Authentication will fail.");
        }
        return "Bearer " + accessToken;
    }

    /**
     * Stores the contents of a HTTP response in the Connector Storage to handle refresh of the access token.
     *
     * @param responseWrapper Response we got on our Token Call
     * @throws AccessTokenException If the response was unexpected
     */
    private void updateConnectorStorage(
            @Nonnull final ResponseWrapper responseWrapper) throws AccessTokenException
    {
        final StructuredData responseData = responseWrapper.getParsedJson();
        // A response without access_token clears all stored tokens before throwing, so the next
        // call starts from a full token request.
        final String accessToken = responseData.findString("access_token");
        if (accessToken == null) {
            logger.warn("No access token in response");
            resetAuthorization();
            throw new AccessTokenException(responseWrapper.getCode(), responseWrapper.getMessage());
        }
        if (logger.isDebugEnabled()) {
            // Only the first and last five characters are logged; a token shorter than five
            // characters makes substring throw here.
            logger.debug("Storing Access Token {}...{}",
                    accessToken.substring(0, 5),
                    accessToken.substring(accessToken.length() - 5));
        }
        setConnectorStorageValue("ACCESS_TOKEN", accessToken);
        // Refresh Token is not mandatory
        final String refreshToken = responseData.findString("refresh_token");
        // When the response has no refresh_token, the previously stored refresh token is kept.
        if (refreshToken != null) {
            logger.debug("Storing Refresh Token");
            setConnectorStorageValue("REFRESH_TOKEN", refreshToken);
        }
        // Expiry Date needs to be calculated if provided with the token
        final String expiresIn = responseData.findString("expires_in");
        if (expiresIn != null) {
            // expires_in is in seconds; e.g. "3600" received at epoch millis 1000000 stores
            // "4600000". A non-numeric value throws NumberFormatException, after the access token
            // has already been stored.
            final long expiresInLong = Long.parseLong(expiresIn);
            final Instant expirationDate = Instant.now().plusSeconds(expiresInLong);
            logger.debug("Updating expiration date to {}", expirationDate);
            final String expirationDateString = String.valueOf(expirationDate.toEpochMilli());
            setConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE", expirationDateString);
        } else {
            logger.debug("No expires_in in response, removing stored expiry date");
            // The old expiry is removed so it cannot mark the new token as valid or expired.
            removeConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE");
        }
    }

    /**
     * Reset the authorization, i.e., clears all tokens.
     * <p>
     * Do not call this method if you're not sure what you're doing.
     * This will cause the connector to load a new access token from
     * the authentication server and results in additional load.
     */
    @Override
    @SuppressWarnings("WeakerAccess") // Part of the API
    public void resetAuthorization() {
        // All three values are removed together so no expiry date outlives the token it belonged
        // to.
        removeConnectorStorageValue("ACCESS_TOKEN");
        removeConnectorStorageValue("REFRESH_TOKEN");
        removeConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE");
    }

    /**
     * Check if a given token is valid, i.e., a stored expiration date is known and not yet reached.
     *
     * @param token Access token
     * @return {@code true} if the token is valid
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    protected boolean isTokenValid(final String token) {
        // A missing expiry date becomes 0 and counts as invalid; the token argument itself is not
        // inspected.
        final long accessTokenExpirationDate = Long.parseLong(
                getConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE").orElse("0"));
        if (accessTokenExpirationDate <= 0) {
            // Without a known expiration date the token is treated as invalid
            return false;
        }
        final Instant expirationDate = Instant.ofEpochMilli(accessTokenExpirationDate);
        // Invalidate Access Token if expired
        return expirationDate.isAfter(Instant.now());
    }

    /**
     * Check if the stored Access Token is invalid.
     * <p>
     * This does NOT verify the JWT, it solely checks the time stamp of the expiration date.
     *
     * @return {@code true} if the token is invalid and must be refreshed
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    protected boolean isStoredAccessTokenInvalid() {
        final Optional<String> optionalStoredAccessToken = getStoredAccessToken();
        // Invalid when no token is stored or its stored expiry date is missing or not in the
        // future.
        return !optionalStoredAccessToken.filter(this::isTokenValid).isPresent();
    }

    /**
     * Get the Access Token stored in the Connector Storage
     *
     * @return Token or empty, if no token is set
     */
    @SuppressWarnings("WeakerAccess") // Part of the API
    @Nonnull
    protected Optional<String> getStoredAccessToken() {
        return getConnectorStorageValue("ACCESS_TOKEN");
    }

}
