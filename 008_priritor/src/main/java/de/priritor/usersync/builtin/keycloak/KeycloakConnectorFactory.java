/*
 * Produces Keycloak connectors and their configurations for the connector service, and gives the
 * framework the connector's display name, help texts, form fragment and classes. The injected
 * constructor hands its dependencies to the OAuth factory base, which the Javadoc states registers
 * the factory. A new configuration starts from createEmptyConfiguration and is checked by
 * validate. create then wraps it in a KeycloakConnector, together with the base class's connector
 * service and user adapter. During the version-2 migration, stored configurations in the older
 * format get the Keycloak active mapping added.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

/**
 * This is the factory class for the {@link KeycloakConnector}.
 */
@Named("keycloakConnectorFactory")
@JsonAutoDetect
public class KeycloakConnectorFactory extends
        AbstractOAuthConnectorFactory<KeycloakConnector, KeycloakConnectorConfiguration> {

    private final static String DESCRIPTION = "Connector using the Keycloak REST API";

    /**
     * This constructor registers this factory to the connector service. It is annotated with {@link Inject} to
     * be supplied by the dependency injector.
     */
    @Inject
    public KeycloakConnectorFactory(ConnectorService connectorService,
                                    PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public KeycloakConnector create(@Nonnull KeycloakConnectorConfiguration keycloakConnectorConfiguration,
                                    boolean newConnector,
                                    long lastUpdated)
            throws ConfigurationFailedException {
        // newConnector and lastUpdated are passed unchanged to the KeycloakConnector constructor,
        // next to the configuration as given.
        return new KeycloakConnector(connectorService, atlasUserAdapter, keycloakConnectorConfiguration, newConnector,
                lastUpdated);
    }

    /**
     * @return a new empty {@link KeycloakConnectorConfiguration} that is used to create a new mapping.
     */
    @Nonnull
    @Override
    public KeycloakConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Field defaults leave baseUrl and realm empty and set batchSize to 100. A fresh
        // configuration therefore gets validate errors for baseUrl and realm until the user fills
        // both in.
        KeycloakConnectorConfigurationImpl mutableConfig = new KeycloakConnectorConfigurationImpl();
        mutableConfig.setName("new Keycloak");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public Class<KeycloakConnector> getConnectorClass() {
        return KeycloakConnector.class;
    }

    @Nonnull
    @Override
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Keycloak";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Nonnull
    @Override
    public String getSingleSyncInputTitle() {
        return "Keycloak ID or username";
    }

    @Nonnull
    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the ID or the username of the Keycloak user to update.";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        // Returns the path of the JSON form fragment used to edit this connector type.
        return "frontend/editKeycloakConnector.json";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull KeycloakConnectorConfiguration config) {
        // Starts from the base class result, so the shared OAuth errors and the Keycloak errors
        // below end up in one result. Each error is keyed by the configuration field it concerns.
        ValidationResult validationResult = super.validate(config);
        if (StringUtil.isNullOrEmpty(config.getBaseUrl())) {
            validationResult.add("baseUrl", "You must set a base url");
        }
        if (StringUtil.isNullOrEmpty(config.getRealm())) {
            validationResult.add("realm", "You must set a realm");
        }
        // Zero and negative values are rejected: a batch size of 0 adds an error, while 1 passes.
        if (config.getBatchSize() <= 0) {
            validationResult.add("batchSize", "The value must be greater than 0");
        }
        return validationResult;
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode,
                                                          List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Older configurations gain the enabled-to-active mapping that new defaults already
        // contain, so both end up with the same shared rule instance.
        attributeTransformationConfigs.add(KeycloakConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }
}
