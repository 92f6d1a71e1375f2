/*
 * Declares the read-only view of a Keycloak connector's settings. Jackson deserializes this
 * interface as KeycloakConnectorConfigurationImpl, so JSON read into it yields that mutable bean.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import jakarta.annotation.Nonnull;

/**
 * Interface for {@link KeycloakConnectorConfigurationImpl}
 */
@JsonDeserialize(as = KeycloakConnectorConfigurationImpl.class)
public interface KeycloakConnectorConfiguration extends OAuthConnectorConfiguration {
    @Nonnull
    public String getBaseUrl();

    @Nonnull
    public String getRealm();

    public int getBatchSize();

    boolean isFetchNestedGroups();
}
