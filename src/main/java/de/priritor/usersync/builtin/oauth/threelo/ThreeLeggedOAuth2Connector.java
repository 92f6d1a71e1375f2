/*
 * Contract for OAuth 2 connectors that finish authorization by exchanging an authorization code
 * for an access token, failing with ThreeLeggedOAuth2Exception.
 */
package de.priritor.usersync.builtin.oauth.threelo;

import de.priritor.usersync.builtin.oauth.OAuth2AuthorizationRequestSupportedConnector;
import de.priritor.usersync.builtin.oauth.OAuth2Connector;

public interface ThreeLeggedOAuth2Connector extends OAuth2Connector, OAuth2AuthorizationRequestSupportedConnector
{
    void requestAccessToken(String authorizationCode) throws ThreeLeggedOAuth2Exception;
}
