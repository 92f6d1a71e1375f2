package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Configuration of the SCIM 2.0 connector: how pushing clients authenticate and where they may
 * come from. Jackson builds ScimConnectorConfigurationImpl whenever this interface is deserialized.
 */
@JsonDeserialize(as = ScimConnectorConfigurationImpl.class)
public interface ScimConnectorConfiguration extends ConnectorConfiguration {

    /**
     * BASIC: a system administrator's credentials; TOKEN: the bearer token below.
     */
    @Nonnull
    ScimConnectorConfigurationImpl.AuthMethod getAuthMethod();

    /**
     * Bearer token that SCIM clients send when the auth method is TOKEN.
     */
    @Nonnull
    String getToken();

    /**
     * IP addresses or ranges SCIM requests may come from; empty allows every address.
     */
    @Nonnull
    List<String> getAllowedIPs();

    /**
     * Group names or regular expressions whose assignments are kept when a deleted user is
     * cleaned up.
     */
    @Nonnull
    List<String> getGroupsOrRegexNotBeRemoved();
}
