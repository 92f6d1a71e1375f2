/*
 * Adds ways to work with connector configuration given as a Jackson JsonNode on top of
 * ConnectorService: build a new connector from a configuration, check a configuration for a
 * connector type, and apply a configuration to an existing connector by UID, getting back the
 * connector together with its validation result.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

public interface ConnectorServiceWithJsonNodeMethods extends ConnectorService {
	/**
	 * @throws ConnectorFactoryNotAvailableException
	 * @throws ConfigurationFailedException
	 * 	  If the configuration is invalid
	 */
	@Nonnull
	<K extends ConnectorConfiguration, C extends Connector<K>> C createWithConfiguration(@Nonnull JsonNode configuration)
			throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

	/**
	 * Declares no checked exceptions; findings go into the caller's ValidationResult along with
	 * the given path.
	 */
	void validate(@Nonnull ValidationResult result, @Nonnull String connectorType, @Nonnull JsonNode configuration,
			@Nonnull String path);

	/**
	 * @throws ConfigurationFailedException
	 * 	  If the configuration was invalid
	 */
	@Nonnull
	<C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(@Nonnull String connectorUID, @Nonnull JsonNode configuration)
			throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;
}
