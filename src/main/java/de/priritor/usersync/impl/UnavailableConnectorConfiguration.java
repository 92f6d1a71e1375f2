/*
 * Configuration paired with UnavailableConnector: it holds a fixed name and the caller's unique
 * id, and supplies empty or placeholder defaults.
 */
package de.priritor.usersync.impl;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The {@link UnavailableConnectorConfiguration} is used whenever an actual connector could not be instantiated, e.g. because the necessary plugin was disabled or uninstalled.
 */
public class UnavailableConnectorConfiguration extends AbstractConnectorConfigurationImpl {
	
	/**
	 * Every instance gets the same fixed name; only the unique id passed in tells them apart.
	 */
	public UnavailableConnectorConfiguration( final String uniqueId ) {
		setName( "Connector Unavailable" );
		setUniqueId( uniqueId );
	}
	
	@Nonnull
	@Override
	public UnavailableConnectorConfiguration sanitize() {
		// Returns the same instance unchanged.
		return this;
	}
	
	@Nonnull
	@Override
	public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
		return Collections.emptyList();
	}
	
	@Nonnull
	@Override
	public String getDefaultFindByAttributeName() {
		// A fixed placeholder name stands in for the find-by attribute, since this connector never
		// looks users up.
		return "NONE";
	}
	
	@Override
	public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
		// Links this configuration back to the dummy connector class.
		return UnavailableConnector.class;
	}
	
}
