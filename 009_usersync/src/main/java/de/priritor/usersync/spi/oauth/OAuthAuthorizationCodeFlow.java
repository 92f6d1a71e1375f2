package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Flow that needs a user to grant consent in a browser before a code can be exchanged for tokens.
 */
public interface OAuthAuthorizationCodeFlow extends OAuthFlow {
    @Nullable
    String getAuthorizationCodeUrl();

    @Nonnull
    String getAuthorizeUrl();

    void requestAccessToken(@Nonnull String code) throws AccessTokenException;
}
