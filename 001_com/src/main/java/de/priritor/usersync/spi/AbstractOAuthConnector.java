package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;

import groovy.lang.Script;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for bearer-token connectors: stores tokens in connector storage under ACCESS_TOKEN,
 * REFRESH_TOKEN and ACCESS_TOKEN_EXPIRY_DATE, and refreshes them on demand.
 */
public abstract class AbstractOAuthConnector<T extends OAuthConnectorConfiguration> extends
	AbstractHTTPConnector<T>
	implements OAuthConnector {
	private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthConnector.class);
	private static final Script OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION =
		StructuredData.prepareFind("access_token");
	private static final Script OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION =
		StructuredData.prepareFind("refresh_token");
	private static final Script OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION = StructuredData.prepareFind("expires_in");
	
	
	AbstractOAuthConnector(ConnectorService connectorService,
						   AtlasUserAdapter atlasUserAdapter,
						   T configuration, boolean newConnector, long lastUpdated, String pathToAttributeMappingTemplate)
		throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
			  pathToAttributeMappingTemplate);
	}
	
	@Nullable
	protected abstract String getTokenUrl();
	
	@Nonnull
	protected abstract Optional<String> getScope();
	
	/**
	 * Determine and request a new access token.
	 * Used by {@link AbstractOAuthConnector#refreshAccessTokenIfInvalid()} and when a request was rejected as
	 * unauthorized.
	 *
	 * @throws AccessTokenException if no new access token could be retrieved
	 */
	protected abstract void refreshAccessToken() throws AccessTokenException;
	
	/**
	 * Check if the stored access token is still valid. If not, try to fetch a new one.
	 *
	 * @throws AccessTokenException if anything goes wrong while retrieving a new access token.
	 */
	protected void refreshAccessTokenIfInvalid() throws AccessTokenException {
		if (isStoredAccessTokenInvalid()) {
			refreshAccessToken();
		}
	}
	
	/**
	 * Execute the request to fetch an access token. It is assumed, that all required information for the form has
	 * already been gathered. You might want to use some information from the connector configuration.
	 * The received tokens are stored in the connector storage.
	 *
	 * @throws AccessTokenException if no token URL is set, the HTTP Response is not successful (aka HTTP Status
	 * Codes 2xx) or the response contains no access token
	 */
	protected void executeTokenRequest(@Nonnull Map<Object, Object> formFields) throws AccessTokenException {
		String tokenUrl = getTokenUrl();
		logger.debug("Requesting new Access Token from {}", tokenUrl);
		// The URL is logged before this check, so a null URL shows up in the debug log as well.
		if (tokenUrl == null) {
			throw new AccessTokenException(
				"Invalid configuration. Token URL must not be empty");
		}
		ResponseWrapper responseWrapper = httpWrapper.postAsForm(tokenUrl, formFields);
		// Any non-2xx response is raised with status code, message and body, and the stored tokens
		// are left as they were.
		if (!responseWrapper.isSuccess()) {
			throw new AccessTokenException(responseWrapper.getCode(),
										   "Unexpected response while fetching token: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage() + ": " + responseWrapper.getBody());
		} else if (logger.isDebugEnabled()) {
			logger.debug("HTTP response is {}: {}", responseWrapper.getCode(), responseWrapper.getMessage());
		}
		updateConnectorStorage(responseWrapper);
	}
	
	/**
	 * Perform an authenticated GET request. This will use any saved token and add it to the "Authorization" header,
	 * along with the word "Bearer". It assumes a bearer token.
	 * <p>
	 * If the response is unauthorized, the access token is refreshed and the request is retried once. If the retry
	 * is unauthorized as well, the response is returned with an error message set.
	 * </p>
	 *
	 * @param url the url without any authentication information.
	 * @return the response, see description.
	 */
	@Nonnull
	protected ResponseWrapper performGetRequest(@Nonnull String url) {
		return this.performGetRequest(url, false);
	}
	
	/**
	 * See {@link AbstractOAuthConnector#performGetRequest(String)}.
	 *
	 * @param isRetry if true, the request considers that this is the second try to perform a GET Request. If this
	 * try results in an unauthorized response, the response is returned with an error message set.
	 */
	@Nonnull
	protected ResponseWrapper performGetRequest(@Nonnull String url, boolean isRetry) {
		ResponseWrapper responseWrapper = httpWrapper
											  .get(url, Collections.singletonMap("Authorization", this.getAuthorizationHeaderValue()));
		if (logger.isDebugEnabled()) {
			logger.debug("Response Code: {}, Message: {}, Body: {}", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody());
		}
		// Both 401 and 403 count as unauthorized and lead to one refresh and one retry.
		if (responseWrapper.getCode() == 401 || responseWrapper.getCode() == 403) { // Unauthorized response
			if (isRetry) { // Already tried once
				responseWrapper.setErrorMessage("Authorization failed after retry, please check your settings");
				return responseWrapper;
			} else { // First try.
				// A failed refresh is ignored: the retry runs with whatever token is stored, and
				// its own 401 or 403 ends the attempt.
				try {
					this.refreshAccessToken(); // Try to get a new token
				} catch (AccessTokenException e) {
					// NOOP
				}
				return this.performGetRequest(url, true); // Retry
			}
		}
		return responseWrapper;
	}
	
	@Override
	@Nonnull
	protected String getAuthorizationHeaderValue() {
		// A missing token still sends "Bearer " with nothing after it, so the server answers
		// unauthorized and the retry path above is taken.
		String accessToken = getStoredAccessToken().orElse("");
		if (accessToken.isEmpty()) {
			logger.warn("Access Token is empty, Authentication will fail.");
		}
		return "Bearer " + accessToken;
	}
	
	private void updateConnectorStorage(@Nonnull ResponseWrapper responseWrapper)
		throws AccessTokenException {
		StructuredData responseData = responseWrapper.getBodyAsStructuredData();
		String accessToken = responseData.findString(OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION);
		// A response without access_token clears all stored tokens, so the connector needs
		// authorization again.
		if (accessToken == null) {
			logger.warn("No access token in response");
			resetAuthorization();
			throw new AccessTokenException(responseWrapper.getCode(),
										   responseWrapper.getMessage());
		}
		if (logger.isDebugEnabled()) {
			// Logs only the first and last five characters; this assumes the token is at least
			// five characters long.
			logger.debug("Storing Access Token {}...{}", accessToken.substring(0, 5),
						 accessToken.substring(accessToken.length() - 5));
		}
		setConnectorStorageValue("ACCESS_TOKEN", accessToken);
		// A response without refresh_token keeps the earlier stored refresh token.
		String refreshToken = responseData.findString(OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION);
		if (refreshToken != null) {
			logger.debug("Storing Refresh Token");
			setConnectorStorageValue("REFRESH_TOKEN", refreshToken);
		}
		String expiresIn = responseData.findString(OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION);
		if (expiresIn != null) {
			// expires_in is in seconds and the stored value is epoch milliseconds; for example,
			// 3600 gives now + 3,600,000 ms. A non-numeric value throws NumberFormatException.
			long expiresInLong = Long.parseLong(expiresIn);
			Instant expirationDate = Instant.now().plusSeconds(expiresInLong);
			logger.debug("Updating expiration date to {}", expirationDate);
			String expirationDateString = String.valueOf(expirationDate.toEpochMilli());
			setConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE",
									 expirationDateString);
		} else {
			// Without an expiry date, isTokenValid returns false, so the next check asks for a
			// refresh again.
			logger.debug("No expires_in in response, removing stored expiry date");
			removeConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE");
		}
	}
	
	@Override
	public void resetAuthorization() {
		removeConnectorStorageValue("ACCESS_TOKEN");
		removeConnectorStorageValue("REFRESH_TOKEN");
		removeConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE");
		
	}
	
	/**
	 * Checks if the currently stored access token is valid, based on the stored expiry date.
	 *
	 * @param token token to check
	 * @return true is token is valid, false otherwise.
	 */
	protected boolean isTokenValid(String token) {
		// A missing expiry date reads as 0, which counts as invalid. The token argument itself is
		// not checked, only the stored date.
		long accessTokenExpirationDate = Long
											 .parseLong(getConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE").orElse("0"));
		if (accessTokenExpirationDate > 0) {
			Instant expirationDate = Instant.ofEpochMilli(accessTokenExpirationDate);
			return expirationDate.isAfter(Instant.now());
		}
		return false;
	}
	
	/**
	 * Checks if the currently stored access token is invalid.
	 *
	 * @return true is stored access token is invalid, false otherwise.
	 */
	protected boolean isStoredAccessTokenInvalid() {
		Optional<String> optionalStoredAccessToken = getStoredAccessToken();
		// Invalid when no token is stored or its stored expiry has passed.
		return !optionalStoredAccessToken.filter(this::isTokenValid).isPresent();
	}
	
	@Nonnull
	protected Optional<String> getStoredAccessToken() {
		return getConnectorStorageValue("ACCESS_TOKEN");
	}
}
