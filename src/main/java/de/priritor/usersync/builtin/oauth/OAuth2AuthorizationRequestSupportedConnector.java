/*
 * Marks OAuth2 connectors that can build the provider URL where a user grants authorization.
 */
package de.priritor.usersync.builtin.oauth;

import de.priritor.usersync.api.exception.AuthorizationFailedException;

import okhttp3.HttpUrl;

public interface OAuth2AuthorizationRequestSupportedConnector extends OAuth2Connector{
    HttpUrl createAuthorizationCodeUrl() throws AuthorizationFailedException;
}
