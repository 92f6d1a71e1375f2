package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.HTTPConnectorConfiguration;

import jakarta.annotation.Nonnull;

/**
 * Interface for {@link OktaConnectorConfigurationImpl}
 */
@JsonDeserialize(as = OktaConnectorConfigurationImpl.class)
public interface OktaConnectorConfiguration extends HTTPConnectorConfiguration {
    /**
     * @return the Okta domain of the user
     */
    @Nonnull
    public String getOktaDomain();

    /**
     * @return the API token to use to access the REST API
     */
    @Nonnull
    public String getApiToken();

    /**
     * Validation only requires a value of 0 or greater; the default is 70.
     */
    public int getRateLimitThreshold();

    /**
     * @return the number of user entries to load per page.
     */
    public int getPageSize();
}
