/*
 * Declares the Keycloak settings the connector reads: base URL, realm, the page size used by every
 * paged request, and whether group names come from full group paths.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

import javax.annotation.Nonnull;

@JsonDeserialize( as = KeycloakConnectorConfigurationImpl.class )
public interface KeycloakConnectorConfiguration extends OAuthConnectorConfiguration
{
    @Nonnull
    String getBaseUrl();

    @Nonnull
    String getRealm();

    int getBatchSize();

    boolean isFetchNestedGroups();
}
