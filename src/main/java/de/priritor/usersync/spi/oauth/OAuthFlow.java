package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.OAuthConnector;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common operations of an OAuth flow over tokens kept in the connector storage; the connector role
 * {@link OAuthConnector} (resetAuthorization) is its part.
 */
public interface OAuthFlow extends OAuthConnector {
    void refreshAccessTokenIfInvalid() throws AccessTokenException;

    @Nonnull
    String getTokenUrl();

    @Nonnull
    Set<String> getScope();

    boolean isAuthorizationRequired();

    boolean reauthenticateConnector();

    void refreshAccessToken() throws AccessTokenException;

    /**
     * Throws when the token or its expiry date shows it cannot be used; a null expiry date skips
     * the date check.
     */
    void validateToken(@Nonnull String token, @Nullable String expiryDate) throws AccessTokenException;

    @Nonnull
    ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest();
}
