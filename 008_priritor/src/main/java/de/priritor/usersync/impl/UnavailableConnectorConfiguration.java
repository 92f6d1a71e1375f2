/*
 * Configuration for UnavailableConnector with a fixed name, a caller-supplied unique ID, no
 * attribute transformations and the find-by attribute name "NONE". sanitize has nothing to correct
 * and returns the same instance.
 */
package de.priritor.usersync.impl;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;

public class UnavailableConnectorConfiguration extends AbstractConnectorConfigurationImpl {
	
	/**
	 * Only the unique ID differs between instances, and the name is always "Connector
	 * Unavailable".
	 */
	public UnavailableConnectorConfiguration(String uniqueId) {		
		setName("Connector Unavailable");
		setUniqueId(uniqueId);
	}
	
	@Override
	public @Nonnull UnavailableConnectorConfiguration sanitize() {		
		return this;
	}
	
	@Override
	public @Nonnull List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
		return Collections.emptyList();
	}

	@Override
	public @Nonnull String getDefaultFindByAttributeName() {
		return "NONE";
	}

	@Override
	public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
		return UnavailableConnector.class;
	}
	

}
