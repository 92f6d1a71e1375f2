/*
 * Fluent builder base for three-legged OAuth 2 connector configurations. Each setter stores its
 * value and returns me(), typed as the concrete builder P, so chained calls keep the subclass's
 * methods. Unset values start at a batch size of 100, no redirect URI and timeouts of 20. build()
 * delegates to the subclass's doBuild.
 */
package de.priritor.usersync.builtin.oauth.threelo;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public abstract class ThreeLeggedOAuth2ConnectorConfigurationBuilder<T extends ThreeLeggedOAuth2ConnectorConfiguration, P extends ThreeLeggedOAuth2ConnectorConfigurationBuilder>
        extends AbstractConnectorConfigurationBuilder<T, P> {
    protected String clientId;
    protected String clientSecret;
    protected int batchSize = 100;
    /**
     * Null keeps the connector's fallback to the redirect URL derived from the base URL.
     */
    protected String configuredRedirectUri = null;
    protected int connectTimeout = ThreeLeggedOAuth2ConnectorConfiguration.DEFAULT_CONNECT_TIMEOUT;
    protected int readTimeout = ThreeLeggedOAuth2ConnectorConfiguration.DEFAULT_READ_TIMEOUT;

    public P clientId(String aClientId) {
        this.clientId = aClientId;
        return me();
    }

    public P clientSecret(String aClientSecret) {
        this.clientSecret = aClientSecret;
        return me();
    }

    public P batchSize(int aBatchSize) {
        this.batchSize = aBatchSize;
        return me();
    }

    public P configuredRedirectUri(String aConfiguredRedirectUri) {
        this.configuredRedirectUri = aConfiguredRedirectUri;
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
    public T build()
    {
        return doBuild();
    }

    /**
     * Subclasses create the concrete configuration from the fields collected here and in the
     * superclass builder.
     */
    @Nonnull
    protected abstract T doBuild();
}
