/*
 * Mutable bean holding the inactive-user settings. The defaults are "30" for the limit (read as
 * days by the cleanup function) and no cleanup of users without a timestamp. The copy constructor
 * sets both fields after the parent has copied the shared ones. tellConnectorClass ties this
 * configuration to DisableInactiveUsersConnector.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class DisableInactiveConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements DisableInactiveConnectorConfiguration {
	@Nonnull
	private String maxDurationSinceLastLogin = "30";
	private boolean disableUsersWithoutTimestamp = false;

	public DisableInactiveConnectorConfigurationImpl() {
		super();
	}

	public DisableInactiveConnectorConfigurationImpl(DisableInactiveConnectorConfiguration other) {
		super(other);
		setMaxDurationSinceLastLogin(other.getMaxDurationSinceLastLogin());
		this.disableUsersWithoutTimestamp = other.isDisableUsersWithoutTimestamp();
	}

	@Override
	@Nonnull
	public String getMaxDurationSinceLastLogin() {
		return maxDurationSinceLastLogin;
	}

	public void setMaxDurationSinceLastLogin(String maxDurationSinceLastLogin) {
		if (maxDurationSinceLastLogin != null) {
			this.maxDurationSinceLastLogin = maxDurationSinceLastLogin;
		}
	}

	@Override
	public boolean isDisableUsersWithoutTimestamp() {
		return disableUsersWithoutTimestamp;
	}

	public void setDisableUsersWithoutTimestamp(boolean disableUsersWithoutTimestamp) {
		this.disableUsersWithoutTimestamp = disableUsersWithoutTimestamp;
	}

	@Override
	@Nonnull
	public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
		return Collections.emptyList();
	}

	@Override
	@Nonnull
	public String getDefaultFindByAttributeName() {
		return "NONE";
	}

	/**
	 * There is nothing to strip here, so the same instance is returned.
	 */
	@Override
	@Nonnull
	public ConnectorConfiguration sanitize() {
		return this;
	}

	@Override
	public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
		return DisableInactiveUsersConnector.class;
	}
}
