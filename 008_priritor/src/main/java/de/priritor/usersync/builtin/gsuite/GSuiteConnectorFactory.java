/*
 * Factory bean for the Google Cloud Identity connector: it builds connectors from a configuration,
 * supplies a fresh named configuration with a unique id, and reports the name, description and
 * frontend form fragment. During migration to configuration version 2 it appends the active-flag
 * mapping to the mapping list. Validation runs the inherited checks first and then adds a message
 * when profile pictures are to be fetched but nothing maps to ATTR_PROFILE_PICTURE_DATA.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;
import de.priritor.usersync.util.UserSyncUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

/**
 * Registered under this bean name so the container can inject it, with its constructor
 * dependencies, through the annotated constructor.
 */
@Named("gsuiteConnectorFactory")
public class GSuiteConnectorFactory extends AbstractOAuthConnectorFactory<GSuiteConnector, GSuiteConnectorConfiguration> {
    private static final String DESCRIPTION = "Connector using the Google Cloud Identity API (former G Suite)";

    /**
     * The superclass constructor declares ConnectorFactoryAlreadyRegisteredException, so creating
     * this factory can fail with it and the exception is passed on to the container.
     */
    @Inject
    public GSuiteConnectorFactory(ConnectorService connectorService, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Nonnull
    @Override
    public GSuiteConnector create(@Nonnull GSuiteConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are fields of the superclass; each call builds a
        // new connector, and the newConnector flag and lastUpdated timestamp are handed to it
        // unchanged.
        return new GSuiteConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<GSuiteConnector> getConnectorClass() {
        return GSuiteConnector.class;
    }

    @Nonnull
    @Override
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Google Cloud Identity";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Starts from the no-argument constructor, so the domain is null and the customer id,
        // batch size and profile-picture flag keep their field defaults; only the display name and
        // the unique id are set here.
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
        // Path to the form definition the frontend loads to edit this connector's specific fields.
        return "frontend/editGSuiteConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode,
                                                          List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Adds the active-flag mapping during migration to version 2, so configurations stored
        // earlier gain the suspended-to-active derivation; the same shared constant is added by
        // reference.
        attributeTransformationConfigs.add(GSuiteConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull GSuiteConnectorConfiguration config) {
        // The inherited checks run first, and the profile-picture message is added to their
        // result, so both kinds of message appear together.
        ValidationResult validationResult = super.validate(config);

        if (config.isFetchProfilePicture()) {
            // Check if mapping with target "ATTR_PROFILE_PICTURE_DATA" exists
            boolean profilePictureDataIsMapped = UserSyncUtils.mappingWithTargetNameExists(config, "ATTR_PROFILE_PICTURE_DATA");

            if (!profilePictureDataIsMapped) {
                // The message is keyed to the fetchProfilePicture field so it appears next to that
                // field; the second argument is passed as null.
                validationResult.add("fetchProfilePicture",
                        null,
                        ValidationMessage.create(
                                "The attribute mapping does not contain a mapping for \"Profile Picture\". " +
                                        "Syncing profile pictures will only work correctly if this attribute is mapped."));
            }
        }

        return validationResult;
    }
}
