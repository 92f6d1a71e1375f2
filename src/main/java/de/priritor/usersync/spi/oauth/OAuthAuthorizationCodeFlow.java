package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.spi.OAuthAuthorizationCodeConnector;

/**
 * Flow that needs a user to grant consent in a browser before a code can be exchanged for tokens;
 * its consent URL, authorize URL and code exchange are those of {@link OAuthAuthorizationCodeConnector}.
 */
public interface OAuthAuthorizationCodeFlow extends OAuthFlow, OAuthAuthorizationCodeConnector {
}
