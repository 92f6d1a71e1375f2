/*
 * Settings for the inactive-user cleanup connector: the inactivity limit as text and whether users
 * without a login timestamp are processed. Jackson builds it as the Impl class.
 */
package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

@JsonDeserialize(as = DisableInactiveConnectorConfigurationImpl.class)
public interface DisableInactiveConnectorConfiguration extends ConnectorConfiguration {
	@Nonnull
	String getMaxDurationSinceLastLogin();

	boolean isDisableUsersWithoutTimestamp();
}
