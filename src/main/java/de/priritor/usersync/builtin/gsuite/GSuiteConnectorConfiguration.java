package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

/**
 * Jackson deserializes this interface as the Impl class.
 */
@JsonDeserialize(as = GSuiteConnectorConfigurationImpl.class)
public interface GSuiteConnectorConfiguration extends OAuthConnectorConfiguration, ProfilePictureCapableConnectorConfiguration {
    /**
     * The domain to be used for the request. Users from this domain will be used for synchronization.
     * Can be {@code null}.
     *
     * Google suggests that one should use the customerId where possible instead of the domain,
     * see: https://developers.google.com/admin-sdk/directory/v1/guides/manage-users
     *
     * @return the configured domain or null when no domain should be used
     */
    String getDomain();

    /**
     * The customerId to be used for the request. Users from this customer will be used for synchronization.
     * Can be {@code null}. Takes a custom customerId or "my_customer" for the customer associated with the admin account.
     *
     * Google suggests that one should use the customerId where possible instead of the domain,
     * see: https://developers.google.com/admin-sdk/directory/v1/guides/manage-users
     *
     * @return the configured customerId or null when no customerId should be used
     */
    String getCustomerId();

    /**
     * Page size sent as maxResults on the first page of every paginated request.
     */
    int getBatchSize();
}
