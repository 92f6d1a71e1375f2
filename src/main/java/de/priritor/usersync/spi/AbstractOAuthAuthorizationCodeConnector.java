/*
 * Drives the OAuth authorization-code grant for a connector. It builds the URL a user visits to
 * grant consent, exchanges the returned code for tokens, and later trades the stored refresh token
 * for a new access token. Both token calls first check the client id and secret, then hand a form
 * to the inherited executeTokenRequest, which posts it and stores the tokens. Every step sends the
 * same redirect URI, made from the service base URL plus a fixed servlet path.
 * isAuthorizationRequired and the connection test read the stored tokens that these calls write.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOAuthAuthorizationCodeConnector<T extends OAuthConnectorConfiguration> extends
	AbstractOAuthConnector<T> implements OAuthAuthorizationCodeConnector {
	private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthAuthorizationCodeConnector.class);
	/**
	 * Appended to the service base URL to form the redirect_uri that is sent in the authorize URL,
	 * the code exchange and the refresh request. OAuth expects the code exchange to carry the same
	 * value as the authorize request.
	 */
	public static final String RELATIVE_AUTHORIZE_URL = "/plugins/servlet/de.priritor.usersync/oauth2/authorize";
	
	protected AbstractOAuthAuthorizationCodeConnector(ConnectorService connectorService,
													  AtlasUserAdapter atlasUserAdapter,
													  T configuration, boolean newConnector, long lastUpdated,
													  String pathToAttributeMappingTemplate)
		throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
			  pathToAttributeMappingTemplate);
	}
	
	/**
	 * Exchanges the code the provider sent back for tokens. It rejects a null or empty client id
	 * or secret before any request, and executeTokenRequest throws if the response fails or has no
	 * access token.
	 */
	public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
		if (StringUtil.isNullOrEmpty(configuration.getClientId()) || StringUtil.isNullOrEmpty(configuration.getClientSecret())) {
			logger.error("Invalid configuration, cannot request access token.");
			throw new AccessTokenException(
				"Invalid configuration. Client Id and/or Client secret are empty");
		}
		Map<Object, Object> formData = new HashMap<>();
		formData.put("grant_type", "authorization_code");
		formData.put("code", code);
		formData.put("client_id", configuration.getClientId());
		formData.put("client_secret", configuration.getClientSecret());
		formData.put("redirect_uri", connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL);
		executeTokenRequest(formData);
	}
	
	@Override
	protected void refreshAccessToken() throws AccessTokenException {
		if (StringUtil.isNullOrEmpty(configuration.getClientId()) || StringUtil.isNullOrEmpty(configuration.getClientSecret())) {
			logger.error("Invalid configuration, cannot request access token.");
			throw new AccessTokenException(
				"Invalid configuration. Client Id and/or Client secret are empty");
		}
		// With no stored refresh token, it throws before any HTTP call, so the user must authorize
		// again.
		String refreshToken = this.getConnectorStorageValue("REFRESH_TOKEN")
								  .orElseThrow(() -> new AccessTokenException(
									  "Could not refresh access token because refresh token is missing."));
		Map<Object, Object> formData = new HashMap<>();
		formData.put("grant_type", "refresh_token");
		formData.put("client_id", configuration.getClientId());
		formData.put("client_secret", configuration.getClientSecret());
		formData.put("refresh_token", refreshToken);
		formData.put("redirect_uri", connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL);
		this.getScope().ifPresent(scope -> formData.put("scope", scope));
		executeTokenRequest(formData);
	}
	
	@Override
	@Nullable
	public String getAuthorizationCodeUrl() {
		if (configuration.getClientId() == null || configuration.getClientId().isEmpty()) {
			logger.debug("Client ID is not set yet, returning null");
			return null;
		}
		HttpUrl httpUrl = HttpUrl.parse(getAuthorizeUrl());
		// OkHttp's HttpUrl.parse returns null for a malformed authorize URL, which is turned into
		// an exception here instead of failing later on the builder.
		if (httpUrl == null) {
			throw new NullPointerException("Parsing url returned null");
		}
		HttpUrl.Builder urlBuilder = httpUrl.newBuilder()
										 .addQueryParameter("client_id", configuration.getClientId())
										 .addQueryParameter("redirect_uri",
															connectorService.getBaseUrl() + RELATIVE_AUTHORIZE_URL)
										 .addQueryParameter("access_type", "offline")
										 .addQueryParameter("state", getUniqueId())
										 .addQueryParameter("response_type", "code")
										 .addQueryParameter("prompt", "consent");
		
		// The scope parameter is left out entirely when no scope is configured.
		this.getScope().ifPresent(scope -> urlBuilder.addQueryParameter("scope", scope));
		return urlBuilder.build().toString();
	}
	
	@Override
	public boolean isAuthorizationRequired() {
		// True only when the user has to grant consent again. For example, an expired access token
		// with a stored refresh token gives false, because refreshAccessToken can still renew it.
		return isStoredAccessTokenInvalid() && !this.getConnectorStorageValue("REFRESH_TOKEN").isPresent();
	}
	
	/**
	 * The authorization-code flow's test: valid while a refresh token is stored.
	 */
	@Nonnull
	@Override
	public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
		// A null token URL is passed as an empty string, and an absent scope as an empty set. The
		// storage wrapper is keyed by this connector's unique id, so the flow reads the tokens
		// this class stores.
		return Collections.singletonList(OAuthFlowFactory.createAuthorizationCodeFlow(
			getHttpWrapper(), connectorService.getBaseUrl(), Elvis.ifNull(getTokenUrl(), ""), getAuthorizeUrl(),
			configuration.getClientId(), configuration.getClientSecret(),
			getScope().map(Collections::singleton).orElse(Collections.emptySet()), getUniqueId(),
			new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()))
								.doAccessTokenConnectionTest());
	}
	
	/**
	 * Must be a URL that HttpUrl can parse, otherwise getAuthorizationCodeUrl throws.
	 */
	@Nonnull
	public abstract String getAuthorizeUrl();
}
