package de.priritor.usersync.spi;

import de.priritor.usersync.api.exception.AccessTokenException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link OAuthConnector} whose tokens come from the authorization-code grant: a user consents at
 * {@link #getAuthorizationCodeUrl()}, and the code handed to the OAuth callback servlet is exchanged in
 * {@link #requestAccessToken(String)}. {@link de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow} extends it.
 */
public interface OAuthAuthorizationCodeConnector extends OAuthConnector
{
    /**
     * The consent URL with client id, redirect URI, state and scope; null while the client id is not set.
     */
    @Nullable
    String getAuthorizationCodeUrl();

    /**
     * The provider's authorize endpoint, without parameters.
     */
    @Nonnull
    String getAuthorizeUrl();

    /**
     * Exchanges the code from the callback for tokens and stores them.
     *
     * @throws AccessTokenException If the configuration is incomplete or the token endpoint refuses
     */
    void requestAccessToken(@Nonnull String code) throws AccessTokenException;
}
