/*
 * Builds Google Cloud Identity connectors and describes them to the connector framework: a display
 * name and description, a default configuration, the frontend fragment path and the single-sync
 * prompt. When older stored configurations are migrated to version 2, it adds one extra mapping
 * for this connector type. Validation keeps every message from the superclass check and may add
 * one warning about profile pictures. Shared dependencies such as the connector service and user
 * adapter are inherited fields set by the superclass constructor.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("gsuiteConnectorFactory")
public class GSuiteConnectorFactory extends AbstractOAuthConnectorFactory<GSuiteConnector, GSuiteConnectorConfiguration> {
    /**
     * Package-visible, unlike DESCRIPTION, so other classes in this package can read the display
     * name.
     */
    static final String NAME = "Google Cloud Identity";
    private static final String DESCRIPTION = "Connector using the Google Cloud Identity API (former G Suite)";

    @Inject
    public GSuiteConnectorFactory(ConnectorService connectorService, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public GSuiteConnector create(@Nonnull GSuiteConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are inherited from the superclass; the
        // configuration and both flags pass through unchanged.
        return new GSuiteConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
    }

    @Override
    @Nonnull
    public Class<GSuiteConnector> getConnectorClass() {
        return GSuiteConnector.class;
    }

    @Override
    @Nonnull
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Built as the mutable implementation so name and unique id can be set before it is
        // returned as the interface type.
        GSuiteConnectorConfigurationImpl mutableConfig = new GSuiteConnectorConfigurationImpl();
        mutableConfig.setName("new Google Cloud Identity");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the username of the Google Cloud Identity user to update.";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editGSuiteConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode, List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // This override only appends the shared ACTIVE_TRANSFORMATION constant to the list and
        // does not change the configuration node.
        attributeTransformationConfigs.add(GSuiteConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final GSuiteConnectorConfiguration config) {
        // Starting from the superclass result keeps its messages; this method only adds to them.
        final ValidationResult validationResult = super.validate(config);

        if (config.isFetchProfilePicture()) {
            // Mappings whose target name is ATTR_PROFILE_PICTURE_DATA are collected into a set,
            // and the check passes only at exactly one element: no such mapping gives size 0 and
            // two distinct ones give size 2, and both cases add the warning.
            boolean profilePictureDataIsMapped = config.getAttributeTransformationConfigs().stream()
                    .filter(attributeTransformationConfig -> attributeTransformationConfig.getTarget().getName().equals("ATTR_PROFILE_PICTURE_DATA"))
                    .collect(Collectors.toSet()).size() == 1;
            if (!profilePictureDataIsMapped) {
                // Reached only when profile picture fetching is enabled and the mapping check
                // failed.
                validationResult.add("fetchProfilePicture", null,
                        ValidationMessage.create("The attribute mapping does not contain a mapping for \"Profile Picture\". Syncing profile pictures will only work correctly if this attribute is mapped."));
            }
        }

        return validationResult;
    }
}
