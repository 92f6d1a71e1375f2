/*
 * Registers Okta as a connector type and supplies everything built around its configuration. It
 * builds connectors and empty configurations, names the UI fragment and the single-sync prompt,
 * and adds the Okta mapping when a configuration is migrated to version 2. validate() adds Okta
 * checks to the ones done by the superclass, and constructor injection hands the connector service
 * and defaults provider to that superclass.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractHTTPConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("oktaConnectorFactory")
@JsonAutoDetect
public class OktaConnectorFactory extends AbstractHTTPConnectorFactory<OktaConnector, OktaConnectorConfiguration> {

	@Inject
	public OktaConnectorFactory(ConnectorService connectorService, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
			throws ConnectorFactoryAlreadyRegisteredException {
		super(connectorService, platformSpecificConfigDefaultsProvider);
	}

	@Override
	@Nonnull
	public OktaConnector create(@Nonnull OktaConnectorConfiguration oktaConnectorConfiguration, boolean newConnector, long lastUpdated)
			throws ConfigurationFailedException {
		// atlasUserAdapter is a field inherited from the superclass, not a constructor argument.
		return new OktaConnector(connectorService, atlasUserAdapter, oktaConnectorConfiguration, newConnector, lastUpdated);
	}

	@Nonnull
	@Override
	public OktaConnectorConfiguration createEmptyConfiguration(String uniqueId) {
		// Every other setting keeps the defaults of OktaConnectorConfigurationImpl, for example 70
		// for the rate limit threshold and 200 for the page size.
		OktaConnectorConfigurationImpl mutableConfig = new OktaConnectorConfigurationImpl();
		mutableConfig.setName("new Okta");
		mutableConfig.setUniqueId(uniqueId);
		return mutableConfig;
	}

	@Override
	@Nonnull
	public Class<OktaConnector> getConnectorClass() {
		return OktaConnector.class;
	}

	@Override
	@Nonnull
	public Class<OktaConnectorConfiguration> getConfigurationClass() {
		return OktaConnectorConfiguration.class;
	}

	@Override
	@Nonnull
	public String getName() {
		return "Okta";
	}

	@Override
	@Nonnull
	public String getDescription() {
		return "This is a connector for Okta using the Okta REST API.";
	}

	@Nonnull
	@Override
	public String getFilenameForConfigurationFragment() {
		return "frontend/editOktaConnector.json";
	}

	@Override
	protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode, List<AttributeTransformationConfig> attributeTransformationConfigs) {
		// Appends the active-status mapping to the list being migrated; configurationNode is not
		// read.
		attributeTransformationConfigs.add(OktaConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
	}

	@Override
	public String getSingleSyncInputTitle() {
		return "Okta Identifier";
	}

	@Override
	public String getSingleSyncInputDescription() {
		return "Please enter the email address of the Okta user to update. You can also only enter the local part of the email "
				+ "depending on your Okta configuration.";
	}

	@Nonnull
	@Override
	public ValidationResult validate(@Nonnull OktaConnectorConfiguration config) {
		// Okta errors are added to the result returned by the superclass, so both sets of errors
		// are reported together.
		ValidationResult validationResult = super.validate(config);
		if (config.getApiToken().isEmpty()) {
			validationResult.add("apiToken", "API Token must be set");
		}
		String oktaDomainStr = "oktaDomain";
		if (config.getOktaDomain().isEmpty()) {
			validationResult.add("oktaDomain", "Okta Domain must be set");
		} else if (config.getOktaDomain().startsWith("https://")) {
			validationResult.add("oktaDomain", "You must enter your Okta domain without 'https://'");
		} else if (config.getOktaDomain().endsWith("/")) {
			validationResult.add("oktaDomain", "You must enter your Okta domain without a '/' at the end");
		}
		// Zero is accepted and only negative values are rejected.
		if (config.getRateLimitThreshold() < 0) {
			validationResult.add("rateLimitThreshold", "Must be 0 or greater");
		}
		return validationResult;
	}
}
