/*
 * Produces Okta connectors and their configurations for the connector service, and supplies the
 * connector's display name, description, form fragment and single-sync prompt texts. The injected
 * constructor hands its dependencies to the HTTP factory base, which the Javadoc states registers
 * this factory. A configuration starts from createEmptyConfiguration and is checked by validate.
 * create then wraps it in an OktaConnector, together with the base class's connector service and
 * user adapter. During the version-2 migration, older configurations receive the Okta active rule.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractHTTPConnectorFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

/**
 * This is the factory class for the {@link OktaConnector}.
 */
@Named("oktaConnectorFactory")
@JsonAutoDetect
public class OktaConnectorFactory extends AbstractHTTPConnectorFactory<OktaConnector, OktaConnectorConfiguration> {

    /**
     * This constructor registers this factory to the connector service. It is annotated with {@link Inject} to be
     * supplied by the dependency injector.
     */
    @Inject
    public OktaConnectorFactory(ConnectorService connectorService,
                                PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public OktaConnector create(@Nonnull OktaConnectorConfiguration oktaConnectorConfiguration, boolean newConnector,
                                long lastUpdated) throws ConfigurationFailedException {
        // newConnector and lastUpdated go to the OktaConnector constructor unchanged, next to the
        // configuration as given.
        return new OktaConnector(connectorService, atlasUserAdapter, oktaConnectorConfiguration, newConnector,
                lastUpdated);
    }

    /**
     * @return a new empty {@link OktaConnectorConfiguration} that is used to create a new mapping.
     */
    @Nonnull
    @Override
    public OktaConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Field defaults leave the domain and the token empty. A fresh configuration therefore
        // gets two validate errors, one for apiToken and one for oktaDomain, until both are set.
        OktaConnectorConfigurationImpl mutableConfig = new OktaConnectorConfigurationImpl();
        mutableConfig.setName("new Okta");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public Class<OktaConnector> getConnectorClass() {
        return OktaConnector.class;
    }

    @Nonnull
    @Override
    public Class<OktaConnectorConfiguration> getConfigurationClass() {
        return OktaConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Okta";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "This is a connector for Okta using the Okta REST API.";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editOktaConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode,
                                                          List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Adds the same instance that the defaults use, so migrated and new configurations share
        // one active rule.
        attributeTransformationConfigs.add(OktaConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Okta Identifier";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the email address of the Okta user to update. You can also only enter the local part of " +
                "the email depending on your Okta configuration.";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull OktaConnectorConfiguration config) {
        // Okta-specific errors are added to the base class result, each keyed by the configuration
        // field it concerns.
        ValidationResult validationResult = super.validate(config);
        // The getters are @Nonnull, so isEmpty is called directly. A token made only of spaces is
        // not empty and passes this check.
        if (config.getApiToken().isEmpty()) {
            validationResult.add("apiToken", "API Token must be set");
        }

        final String oktaDomainStr = "oktaDomain";
        if (config.getOktaDomain().isEmpty()) {
            validationResult.add(oktaDomainStr, "Okta Domain must be set");
        } else if (config.getOktaDomain().startsWith("https://")) {
            validationResult.add(oktaDomainStr, "You must enter your Okta domain without 'https://'");
        } else if (config.getOktaDomain().endsWith("/")) {
            validationResult.add(oktaDomainStr, "You must enter your Okta domain without a '/' at the end");
        }

        // Zero is allowed and only negative values are rejected: -1 adds an error, while 0 does
        // not.
        if (config.getRateLimitThreshold() < 0) {
            validationResult.add("rateLimitThreshold", "Must be 0 or greater");
        }

        return validationResult;
    }
}
