/*
 * Holds the OAuth client id and secret on top of the HTTP settings from
 * AbstractHTTPConnectorConfigurationImpl. Both fields start as empty strings. The setters pass
 * their argument through Elvis.ifNull with "" as the fallback.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.Elvis;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for all OAuth-based {@link de.priritor.usersync.spi.ConnectorConfiguration}s. The properties in this class are needed to use OAuth with most providers.
 */
public abstract class AbstractOAuthConnectorConfiguration extends AbstractHTTPConnectorConfigurationImpl
{
    @Nonnull
    private String clientId = "";

    @Nonnull
    private String clientSecret = "";

    protected AbstractOAuthConnectorConfiguration()
    {
        super();
    }

    protected AbstractOAuthConnectorConfiguration(@Nonnull OAuthConnectorConfiguration other)
    {
        // The copy goes through the setters rather than assigning the fields directly. Values from
        // OAuthConnectorConfiguration, whose getters are @Nullable, therefore get the same
        // Elvis.ifNull handling as any other caller.
        super(other);
        this.setClientId(other.getClientId());
        this.setClientSecret(other.getClientSecret());
    }

    @Nonnull
    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(@Nullable String clientId)
    {
        this.clientId = Elvis.ifNull(clientId, "");
    }

    @Nonnull
    public String getClientSecret()
    {
        return clientSecret;
    }

    public void setClientSecret(@Nullable String clientSecret)
    {
        this.clientSecret = Elvis.ifNull(clientSecret, "");
    }
}
