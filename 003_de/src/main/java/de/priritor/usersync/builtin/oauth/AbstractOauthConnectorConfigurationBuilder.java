/*
 * Fluent builder part for the OAuth fields. Each setter stores its value and returns me(), typed
 * as the concrete builder P, so calls chain across builder levels.
 */
package de.priritor.usersync.builtin.oauth;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public abstract class AbstractOauthConnectorConfigurationBuilder<T extends AbstractOauthConnectorConfiguration, P extends AbstractOauthConnectorConfigurationBuilder>
        extends AbstractConnectorConfigurationBuilder<T, P> {
    protected String clientId;
    protected String clientSecret;
    /**
     * Starts at the configuration's defaults, so a builder that never sets timeouts yields 20
     * seconds for each.
     */
    protected int connectTimeout = AbstractOauthConnectorConfiguration.DEFAULT_CONNECT_TIMEOUT;
    protected int readTimeout = AbstractOauthConnectorConfiguration.DEFAULT_READ_TIMEOUT;

    public P clientId(String clientId) {
        this.clientId = clientId;
        return me();
    }

    public P clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return me();
    }

    public P connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return me();
    }

    public P readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return me();
    }

    @Nonnull
    @Override
    public T build() {
        // Delegates straight to the subclass's doBuild, with no extra checks here.
        return doBuild();
    }

    @Nonnull
    @Override
    protected abstract T doBuild();
}
