/*
 * Settings for the disable-inactive connector, which Jackson builds as
 * DisableInactiveConnectorConfigurationImpl; the getters match several parameters of the
 * CleanupInactiveUsersFunction constructor.
 */
package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.List;

@JsonDeserialize(as = DisableInactiveConnectorConfigurationImpl.class)
public interface DisableInactiveConnectorConfiguration extends ConnectorConfiguration {

    @Nonnull
    String getMaxDurationSinceLastLogin();

    boolean isDisableUsersWithoutTimestamp();

    boolean isDisableByLastLoginEnabled();

    List<String> getGroupWhitelist();

    List<String> getGroupsToDisable();

}
