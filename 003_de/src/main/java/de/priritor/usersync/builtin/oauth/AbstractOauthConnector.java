/*
 * Base for connectors that call a REST API with an OAuth bearer token. Each instance owns one HTTP
 * client whose timeouts come from its configuration. fetchAccessToken caches the token under
 * ACCESS_TOKEN in connector storage and sends the subclass-built token request only when asked to
 * reload, when no token is stored, or when the subclass reports it expired. performGetRequest
 * sends a GET with the subclass's bearer header and, on a 401, forces a new token and retries
 * once. resetAuthorization clears the stored token and its expiry, so the next fetch requests a
 * new one.
 */
package de.priritor.usersync.builtin.oauth;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.AuthorizationFailedException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOauthConnector<T extends AbstractOauthConnectorConfiguration> extends AbstractConnector<T>
        implements de.priritor.usersync.builtin.oauth.OAuth2Connector {
    private static final String AUTHORIZATION = "Authorization";

    private final okhttp3.OkHttpClient okHttpClient;
    private static final Logger logger = LoggerFactory.getLogger(AbstractOauthConnector.class);

    protected AbstractOauthConnector(int id, ConnectorService connectorService, T configuration, boolean newConnector, @Nonnull AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
        // Configured timeouts are read as seconds, so the default of 20 gives 20 s to connect and
        // 20 s for each read.
        this.okHttpClient = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
                .build();
    }

    @Nonnull
    public String fetchAccessToken(boolean reloadToken) throws AccessTokenException {
        // Precondition: the client id and the secret must both be non-null and non-empty, checked
        // before any storage access or network call.
        if (configuration.getClientId() == null || configuration.getClientId().isEmpty() ||
                configuration.getClientSecret() == null || configuration.getClientSecret().isEmpty() ) {
            throw new AccessTokenException("Incomplete configuration, cannot request access token.");
        }
        String currentAccessToken = getConnectorStorageValue("ACCESS_TOKEN").orElse(null);
        // A stored token is reused unless reloadToken is true, nothing is stored, or the
        // subclass's isAccessTokenExpired reports expiry.
        if( reloadToken || currentAccessToken == null || isAccessTokenExpired() ) {
            Request request = createGetAccessTokenRequest();

            // try-with-resources closes the response, which releases the connection on every exit
            // path, including the throws below.
            try( Response response = okHttpClient.newCall(request).execute()) {
                if( response.code() != 200 ) {
                    if (logger.isWarnEnabled()) {
                        String responseBodyString = "";
                        if (response.body() != null) {
                            responseBodyString = ": " + response.body().string();
                        }
                        throw new AccessTokenException(
                                "Unexpected response when fetching access token: " + response.code() + ": " + response.message() + responseBodyString);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("HTTP response is {}: {}", response.code(), response.message());
                }

                // Without a body no token can be read, so both stored keys are cleared before
                // failing, leaving no stale token for later calls.
                if( response.body() == null ) {
                    removeConnectorStorageValue("ACCESS_TOKEN_EXPIRES");
                    removeConnectorStorageValue("ACCESS_TOKEN");
                    throw new AccessTokenException(response.code(), response.message());
                }

                // De-Serialize returned JSON
                JSONObject jobject = new JSONObject(response.body().string());

                if (!jobject.has("access_token")) {
                    throw new AccessTokenException("JSON-result contains no access-Token");
                }

                // storing the access-Token in the connector storage
                String accessToken = jobject.getString("access_token");
                setConnectorStorageValue("ACCESS_TOKEN", accessToken);

                // expires_in is stored as the number of seconds sent, e.g. 3600 becomes the string
                // "3600". When it is absent, the old expiry is removed so it cannot pair with the
                // new token.
                if( jobject.has("expires_in") ) {
                    long expires = jobject.getLong("expires_in");
                    setConnectorStorageValue("ACCESS_TOKEN_EXPIRES", String.valueOf(expires));
                } else {
                    removeConnectorStorageValue("ACCESS_TOKEN_EXPIRES");
                }

                // returning the token.
                return accessToken;
            } catch (IOException | JSONException e) {
                // Network failures and malformed JSON both surface as AccessTokenException, so
                // callers handle a single type.
                throw new AccessTokenException(e);
            }
        }
        logger.debug("Returning current access token");
        return currentAccessToken;
    }

    protected abstract Request createGetAccessTokenRequest();
    @Nonnull
    public abstract String createBearerString() throws AccessTokenException;
    public abstract boolean isAccessTokenExpired();

    public String performGetRequest(String urlString, boolean retryOn401 ) throws RequestFailedException {
        // Lets outside callers choose whether a 401 triggers one token refresh and retry.
        return performGetRequest(HttpUrl.parse(urlString), retryOn401);
    }
    /**
     * Defaults to one retry after a 401.
     */
    protected String performGetRequest(HttpUrl url) throws RequestFailedException {
        return performGetRequest(url, true);
    }
    private String performGetRequest(HttpUrl url, boolean retryOn401) throws RequestFailedException {
        logger.debug("GET url is {}", url);

        String bearer = createBearerString();
        logger.debug("Bearer String created");
        Request request = new Request.Builder()
                .get()
                .addHeader(AUTHORIZATION, bearer)
                .url(url)
                .build();
        try( Response response = okHttpClient.newCall(request).execute() ) {
            // The body is read once, before the status check, so it can be logged and attached to
            // a RequestFailedException.
            String responseBodyString = response.body() == null ? null : response.body().string();
            logger.debug("Response body is {}", responseBodyString);
            if (logger.isDebugEnabled()) {
                logger.debug(" {}: {} {}", request.url(), response.code(), response.message());
            }
            // On a 401 the token is fetched anew and the request repeated with retryOn401 false,
            // so at most two calls go out. A second 401 throws AuthorizationFailedException.
            if (response.code() == 401) {
                if (retryOn401) {
                    fetchAccessToken(true);
                    return performGetRequest(url, false);
                } else {
                    throw new AuthorizationFailedException(response.code(), response.message());
                }
            } else if( response.code() != 200 ) {
                throw new RequestFailedException("Unexpected response", response.code(), response.message(), responseBodyString);
            }
            // A 200 with no body is also treated as a failure, so a successful return is never
            // null.
            if( responseBodyString == null ) {
                throw new RequestFailedException("Response body is null");
            }

            return responseBodyString;
        } catch (IOException e) {
            throw new RequestFailedException(e);
        }
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        // Extends the parent's validation result by adding an error under clientID or clientSecret
        // for each one that is null or empty.
        ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getClientId())) {
            result.add("clientID", "Client ID must be set.", null);
        }
        if( Utils.isNullOrEmpty(configuration.getClientSecret())) {
            result.add("clientSecret", "Client Secret must be set.", null);
        }
        return result;
    }

    @Override
    public void resetAuthorization() {
        // Clearing both keys makes the next fetchAccessToken find no token and request a new one.
        removeConnectorStorageValue("ACCESS_TOKEN");
        removeConnectorStorageValue("ACCESS_TOKEN_EXPIRES");
    }

    public abstract HttpUrl generateTokenUrl();
}
