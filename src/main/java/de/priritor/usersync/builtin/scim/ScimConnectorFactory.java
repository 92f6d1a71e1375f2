/*
 * Registers itself with the connector service through the base constructor, then builds SCIM
 * connectors from a configuration, handing each the group adapter it holds besides the connector
 * service and user adapter that the base class provides. It also supplies the name, description
 * and frontend fragment path shown for this connector type, and a starting configuration for a
 * newly added connector.
 */
package de.priritor.usersync.builtin.scim;

import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Factory for SCIM 2.0 connectors: users and groups are pushed by a SCIM client to the
 * connector's endpoints and land in the connector's directory.
 */
@Named("scimConnectorFactory")
public class ScimConnectorFactory extends AbstractConnectorFactory<ScimConnector, ScimConnectorConfiguration> {
    /**
     * Only this factory needs the group adapter, so it keeps its own reference next to the base
     * class's user adapter.
     */
    private final AtlasGroupAdapter atlasGroupAdapter;

    @Inject
    public ScimConnectorFactory(ConnectorService connectorService, AtlasGroupAdapter atlasGroupAdapter, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        // Registration happens here, so a second factory of this kind fails at construction with
        // ConnectorFactoryAlreadyRegisteredException.
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.atlasGroupAdapter = atlasGroupAdapter;
    }

    @Nonnull
    @Override
    public ScimConnector create(@Nonnull final ScimConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // The flags for a new connector and the last update time are passed through unchanged.
        return new ScimConnector(connectorService, atlasUserAdapter, atlasGroupAdapter, connectorConfiguration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<ScimConnector> getConnectorClass() {
        return ScimConnector.class;
    }

    @Nonnull
    @Override
    public Class<ScimConnectorConfiguration> getConfigurationClass() {
        return ScimConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "SCIM 2.0";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Receive users and groups from a SCIM 2.0 client";
    }

    @Nonnull
    @Override
    public ScimConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Only name, unique id and directory are set below; auth method, token and address lists
        // keep whatever the no-argument constructor gives.
        final ScimConnectorConfigurationImpl config = new ScimConnectorConfigurationImpl();
        config.setName("new SCIM 2.0 Connector");
        config.setUniqueId(uniqueId);
        // Users and groups are written into the directory, so it starts with the first writable one.
        config.setDirectoryId(connectorService.getFirstWritableDirectoryId());
        return config;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        // Relative path of the JSON fragment that describes the edit form for this connector type.
        return "frontend/editScimConnector.json";
    }
}
