/*
 * Injectable factory for just-in-time connectors. It builds them from configuration and supplies
 * name, description, a default configuration and the frontend fragment path. Validation checks
 * that the configured directory can be used. Besides the superclass dependencies, it holds a
 * DirectoryAdapter for that directory lookup.
 */
package de.priritor.usersync.builtin.jit;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("jitConnectorFactory")
public class JitConnectorFactory extends AbstractConnectorFactory<JitConnector, JitConnectorConfiguration> {
    private final DirectoryAdapter directoryAdapter;

    @Inject
    public JitConnectorFactory(ConnectorService connectorService, DirectoryAdapter directoryAdapter, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        // Used only by the directory check in validate.
        this.directoryAdapter = directoryAdapter;
    }

    @Nonnull
    @Override
    public JitConnector create(@Nonnull final JitConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // JitConnector's constructor takes the configuration before the user adapter, unlike the
        // GSuite connector.
        return new JitConnector(connectorService, connectorConfiguration, atlasUserAdapter, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<JitConnector> getConnectorClass() {
        return JitConnector.class;
    }

    @Nonnull
    @Override
    public Class<JitConnectorConfiguration> getConfigurationClass() {
        return JitConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Just-in-Time";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Use authentication attributes for user update";
    }

    @Nonnull
    @Override
    public JitConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // The constructor already sets cleanup and copy behaviour to NONE, so only the name and id
        // are set here.
        final JitConnectorConfigurationImpl config = new JitConnectorConfigurationImpl();
        config.setName("Just-in-Time");
        config.setUniqueId(uniqueId);
        return config;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final JitConnectorConfiguration config) {
        final ValidationResult validationResult = super.validate(config);
        // The directory is looked up by the configured id; when none is found the lookup returns
        // null, and the first branch reports it.
        final AtlasUserDirectory directory = directoryAdapter.get(config.getDirectoryId());
        // The checks run in order and stop at the first failure: a directory that is both inactive
        // and not writable reports only "Directory must be active".
        if (directory == null) {
            validationResult.add(KEY_DIRECTORY_ID, "Directory must exist");
        } else if (!directory.isActive()) {
            validationResult.add(KEY_DIRECTORY_ID, "Directory must be active");
        } else if (!directory.isWritable()) {
            validationResult.add(KEY_DIRECTORY_ID, null, "Directory is not writable");
        }
        return validationResult;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editJitConnector.json";
    }

    /**
     * Being static final, it is initialised before any validate call, even though it is declared
     * last.
     */
    private static final String KEY_DIRECTORY_ID = "directoryId";
}
