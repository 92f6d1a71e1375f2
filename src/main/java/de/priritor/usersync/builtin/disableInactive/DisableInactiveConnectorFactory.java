/*
 * Spring component that registers the inactive-user cleanup connector type and creates, describes
 * and validates its configurations. create passes the inherited connector service and user
 * adapter, together with the configuration, to a new DisableInactiveUsersConnector.
 * createEmptyConfiguration fills in a default configuration aimed at the first writable directory.
 * validate adds a check on the format of the limit and warnings for destructive cleanup
 * behaviours.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DisableInactiveConnectorFactory extends AbstractConnectorFactory<DisableInactiveUsersConnector, DisableInactiveConnectorConfiguration> {

    /**
     * Used only by validate, to look up the selected directory.
     */
    private final DirectoryAdapter directoryAdapter;

    @Autowired
    public DisableInactiveConnectorFactory(ConnectorService connectorService,
                                           DirectoryAdapter directoryAdapter,
                                           PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.directoryAdapter = directoryAdapter;
    }

    @Nonnull
    @Override
    public DisableInactiveUsersConnector create(@Nonnull DisableInactiveConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        return new DisableInactiveUsersConnector(connectorService, atlasUserAdapter, connectorConfiguration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<DisableInactiveUsersConnector> getConnectorClass() {
        return DisableInactiveUsersConnector.class;
    }

    @Nonnull
    @Override
    public Class<DisableInactiveConnectorConfiguration> getConfigurationClass() {
        return DisableInactiveConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Cleanup inactive users";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Applies the configured cleanup behaviour to inactive users";
    }

    @Nonnull
    @Override
    public DisableInactiveConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        DisableInactiveConnectorConfigurationImpl mutableConfig = new DisableInactiveConnectorConfigurationImpl();
        mutableConfig.setName("Cleanup Inactive Users");
        mutableConfig.setUniqueId(uniqueId);
        // The target defaults to the first writable directory. validate later looks up this
        // directory for the reversible-anonymize warning.
        mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());

        return mutableConfig;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editDisableInactiveUsersConnector.json";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull DisableInactiveConnectorConfiguration config) {
        ValidationResult validationResult = super.validate(config);
        // The pattern accepts digits with an optional trailing upper-case S, such as "30" or
        // "90S", but rejects "30s" or "-5". String.matches needs the whole string to match, so the
        // $ adds nothing. The isEmpty check is needed because the pattern alone would accept "".
        if(config.getMaxDurationSinceLastLogin().isEmpty() || !config.getMaxDurationSinceLastLogin().matches("[0-9]*S?$")) {
            validationResult.add("maxDurationSinceLastLogin", "Enter a positive numeric value here");
        }

        // DELETE only produces a warning, so the configuration is still accepted.
        if(config.getCleanupBehaviour() == CleanupBehaviour.DELETE) {
            validationResult.addWarning("The cleanup behaviour is set to DELETE. Every inactive user will be permanently deleted from the selected directory during the next scheduled sync.");
        }

        if(config.getCleanupBehaviour() == CleanupBehaviour.ANONYMIZE_REVERSIBLE) {
            // Scans the directories for the configured id and stops at the first match. If no
            // directory matches, no warning is added.
            for(AtlasUserDirectory directory : directoryAdapter.getDirectories()) {
                if(directory.getId() == config.getDirectoryId()) {
                    // Warns when the target directory is not an Atlas-user directory, because
                    // anonymized attributes there may not be restorable.
                    if(!directory.isAtlasUser()) {
                        validationResult.addWarning("The cleanup behaviour is set to \"Anonymize Users (reversible)\", but the selected directory is not managed by User Sync. It is very likely that the user attributes cannot be restored after they have been anonymized.");
                    }
                    break;
                }
            }
        }

        return validationResult;
    }
}
