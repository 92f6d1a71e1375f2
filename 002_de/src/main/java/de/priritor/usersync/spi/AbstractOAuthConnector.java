/*
 * Keeps an OAuth bearer access token for an HTTP connector in connector storage and uses it on GET
 * requests. Subclasses give the token URL and implement refreshAccessToken, which can post form
 * fields through executeTokenRequest; a successful response is parsed and its access token,
 * refresh token and expiry instant are written under the keys ACCESS_TOKEN, REFRESH_TOKEN and
 * ACCESS_TOKEN_EXPIRY_DATE. performGetRequest sends the stored token as a Bearer header. On a 401
 * or 403 it refreshes and repeats the request once. Whether a token is valid depends only on the
 * stored expiry millis, and resetAuthorization removes all three keys.
 */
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
 * Offers some common methods for OAuth-based Connectors
 */
public abstract class AbstractOAuthConnector<T extends OAuthConnectorConfiguration> extends AbstractHTTPConnector<T> implements OAuthConnector {

  private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthConnector.class);

  /**
   * All arguments go unchanged to the HTTP base class; this class adds no state of its own.
   */
  AbstractOAuthConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, T configuration, boolean newConnector, long lastUpdated, String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
  }

  // ABSTRACT METHODS

  @Nullable
  protected abstract String getTokenUrl();

  @Nonnull
  protected abstract Optional<String> getScope();

  /**
   * Requests a new access token from the server
   * @throws AccessTokenException if refreshing failed, e.g. because of wrong server response
   */
  protected abstract void refreshAccessToken() throws AccessTokenException;

  /**
   * A stored token without an expiry counts as invalid, so a server that never sends expires_in
   * causes a refresh on every call.
   */
  protected void refreshAccessTokenIfInvalid() throws AccessTokenException {
    if (isStoredAccessTokenInvalid()) {
      refreshAccessToken();
    }
  }

  /**
   * The URL is checked for null before any request. A non-success response throws with its code,
   * message and body. A success response is passed to updateConnectorStorage, which may still
   * throw if no access_token is present.
   */
  protected void executeTokenRequest(@Nonnull Map<Object, Object> formFields) throws AccessTokenException {
    String tokenUrl = getTokenUrl();
    logger.debug("Requesting new Access Token from {}", tokenUrl);
    if (tokenUrl == null) {
      throw new AccessTokenException("Invalid configuration. Token URL must not be empty");
    }

    ResponseWrapper responseWrapper = getHttpWrapper().postAsForm(tokenUrl, formFields);

    if (!responseWrapper.isSuccess()) {
      throw new AccessTokenException(responseWrapper.getCode(), "Unexpected response while fetching token: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage() + ": " + responseWrapper.getBody());
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("HTTP response is {}: {}", responseWrapper.getCode(), responseWrapper.getMessage());
      }

      // everything looks fine, fetch & store Access Token
      updateConnectorStorage(responseWrapper);
    }
  }

  /**
   * Perform an HTTP GET call. Sets the "Authorization" header and tries to refresh the access token, if unauthorized
   * @param url The URL to make a GET request to
   * @return The response from the server
   */
  @Nonnull
  protected ResponseWrapper performGetRequest(@Nonnull String url) {
    return performGetRequest(url, false);
  }

  @Nonnull
  protected ResponseWrapper performGetRequest(@Nonnull String url, boolean isRetry) {
    // The header is rebuilt from storage on each call, so the retry after refreshAccessToken sends
    // the newly stored token.
    ResponseWrapper responseWrapper = getHttpWrapper().get(url, Collections.singletonMap("Authorization", getAuthorizationHeaderValue()));

    if (logger.isDebugEnabled()) {
      logger.debug("Response Code: {}, Message: {}, Body: {}", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody());
    }

    // Both 401 and 403 count as an expired token. The isRetry flag limits this to one refresh and
    // one repeat: the repeated call with isRetry true returns the failed response with an error
    // message instead of recursing again.
    if ((responseWrapper.getCode() == 401 || responseWrapper.getCode() == 403)) {
      // Access Token is expired
      if (isRetry) {
        responseWrapper.setErrorMessage("Authorization failed after retry, please check your settings");
        return responseWrapper;
      }

      // A failed refresh is swallowed and the request is still repeated with whatever token
      // storage now holds. That may be none if the token response lacked access_token and
      // resetAuthorization cleared it.
      try {
        refreshAccessToken();
      } catch (AccessTokenException e) {
        // error during token refresh - retry the request anyways
        return performGetRequest(url, true);
      }

      return performGetRequest(url, true);
    }
    return responseWrapper;
  }

  @Override
  @Nonnull
  protected String getAuthorizationHeaderValue() {
    // A missing token still yields the header value "Bearer " with nothing after it; the request
    // is sent and only a warning is logged.
    String accessToken = getStoredAccessToken().orElse("");
    if (accessToken.isEmpty()) {
      logger.warn("Access Token is empty, Authentication will fail.");
    }
    return "Bearer " + accessToken;
  }

  private void updateConnectorStorage(@Nonnull ResponseWrapper responseWrapper) throws AccessTokenException {
    StructuredData responseData = responseWrapper.getParsedJson();

    // store Access Token
    String accessToken = responseData.findString("access_token");
    // All stored authorization is cleared before throwing, so the next validity check reports the
    // token as invalid.
    if (accessToken == null) {
      logger.warn("No access token in response");
      resetAuthorization();
      throw new AccessTokenException(responseWrapper.getCode(), responseWrapper.getMessage());
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Storing Access Token {}...{}", accessToken.substring(0, 5), accessToken.substring(accessToken.length() - 5));
      }
      setConnectorStorageValue("ACCESS_TOKEN", accessToken);
    }

    // store Refresh Token
    String refreshToken = responseData.findString("refresh_token");
    // The refresh token is overwritten only when the response contains one, so an earlier refresh
    // token is kept otherwise.
    if (refreshToken != null) {
      logger.debug("Storing Refresh Token");
      setConnectorStorageValue("REFRESH_TOKEN", refreshToken);
    }

    // calculate and store expiration date
    String expiresIn = responseData.findString("expires_in");
    // expires_in is read as seconds and added to the current time, then stored as epoch millis.
    // For example, "3600" received at epoch millis 1,000,000 stores "4600000". A non-numeric value
    // makes Long.parseLong throw NumberFormatException.
    if (expiresIn != null) {
      long expiresInLong = Long.parseLong(expiresIn);
      Instant expirationDate = Instant.now().plusSeconds(expiresInLong);
      logger.debug("Updating expiration date to {}", expirationDate);
      String expirationDateString = String.valueOf(expirationDate.toEpochMilli());
      setConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE", expirationDateString);
    } else {
      // Removing the expiry makes isTokenValid return false, so the token just stored is treated
      // as invalid at once.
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
   * Checks, if the token is valid (Nonnull and not expired)
   * @param token The token to check
   * @return true, if token is non-null and not expired, false otherwise
   */
  protected boolean isTokenValid(String token) {
    // The token argument is not read; only the stored expiry decides. A missing expiry defaults to
    // "0" and takes the false branch.
    long accessTokenExpirationDate = Long.parseLong(getConnectorStorageValue("ACCESS_TOKEN_EXPIRY_DATE").orElse("0"));

    // With a stored value of 4600000, the token counts as valid only while the current instant is
    // strictly before epoch millis 4600000.
    if (accessTokenExpirationDate > 0) {
      Instant expirationDate = Instant.ofEpochMilli(accessTokenExpirationDate);
      return expirationDate.isAfter(Instant.now());
    } else {
      return false;
    }
  }

  protected boolean isStoredAccessTokenInvalid() {
    Optional<String> optionalStoredAccessToken = getStoredAccessToken();
    // An empty Optional and a present token that fails isTokenValid both give true.
    return !optionalStoredAccessToken.filter(this::isTokenValid).isPresent();
  }

  @Nonnull
  protected Optional<String> getStoredAccessToken() {
    return getConnectorStorageValue("ACCESS_TOKEN");
  }
}
