/*
 * Creates the two OAuth flows while keeping their implementing classes package-private, so callers
 * depend only on the flow interfaces. Each method passes its arguments straight to the matching
 * constructor; the authorization code flow also takes the authorize URL and the state value.
 */
package de.priritor.usersync.spi.oauth;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.usersync.api.ConnectorStorageWrapper;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OAuthFlowFactory {
    /**
     * Private, so the class serves only as a holder of its static creation methods.
     */
    private OAuthFlowFactory() {
    }

    public static OAuthAuthorizationCodeFlow createAuthorizationCodeFlow(@Nonnull HTTPWrapper httpWrapper, @Nonnull String baseUrl, @Nonnull String tokenUrl, @Nonnull String authorizeUrl, @Nullable String clientId, @Nullable String clientSecret, @Nonnull Set<String> scope, @Nonnull String state, @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        return new OAuthAuthorizationCodeFlowImpl(httpWrapper, baseUrl, tokenUrl, authorizeUrl, clientId, clientSecret, scope, state, connectorStorageWrapper);
    }

    public static OAuthClientCredentialsFlow createClientCredentialsFlow(@Nonnull HTTPWrapper httpWrapper, @Nonnull String baseUrl, @Nonnull String tokenUrl, @Nullable String clientId, @Nullable String clientSecret, @Nonnull Set<String> scope, @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        return new OAuthClientCredentialsFlowImpl(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
    }
}
