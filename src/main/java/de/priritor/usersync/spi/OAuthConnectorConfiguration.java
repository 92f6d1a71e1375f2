package de.priritor.usersync.spi;

import javax.annotation.Nullable;

/**
 * Provides configuration for connectors that use HTTP and OAuth 2.0.
 */
public interface OAuthConnectorConfiguration extends HTTPConnectorConfiguration
{

    /**
     * The OAuth client id. This is, in most providers, called Consumer Key. It is used to identify the application in the provider's system and it may be possible to prompt the user of the
     * provider with a login dialog asking him to allow this application to access resources.
     *
     * @return OAuth client id or null or empty string if none is set.
     */
    @Nullable
    String getClientId();

    /**
     * The OAuth client secret. This is, in most providers, called Consumer Secret.
     *
     * @return OAuth client secret or null or empty string if none is set.
     */
    @Nullable
    String getClientSecret();

}
