package de.priritor.usersync.spi.oauth;

/**
 * Defines the Client Credentials Grant flow according to <a href="https://tools.ietf.org/html/rfc6749#section-4.4">RFC 6749</a>. It is invoked when the connector needs to get a
 * brand new token to access the protected APIs and thus does not yet have a refresh token. This flow does not require any user interaction (such as prompting the user for
 * credentials) but does require OAuth client credentials, namely the client id and client secret.
 */
public interface OAuthClientCredentialsFlow extends OAuthFlow
{
    // marker interface to distinguish the individual grant types in the implementations
}
