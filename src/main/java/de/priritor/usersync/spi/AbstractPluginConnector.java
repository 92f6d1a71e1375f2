/*
 * Narrows AbstractConnector to configurations that extend AbstractConnectorConfigurationImpl. Its
 * constructor forwards every argument unchanged, including the flag for a new connector, the
 * last-updated value and the attribute-mapping template path.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

/**
 * Base class for all connectors included in this plugin.
 */
public abstract class AbstractPluginConnector<T extends AbstractConnectorConfigurationImpl> extends AbstractConnector<T>
{

    /**
     * This adds no logic of its own. Any ConfigurationFailedException comes from the parent
     * constructor.
     */
    protected AbstractPluginConnector(final ConnectorService connectorService, final AtlasUserAdapter atlasUserAdapter, final T defaultConfiguration, final boolean newConnector, long lastUpdated,
            final String pathToAttributeMappingTemplate) throws ConfigurationFailedException
    {
        super(connectorService, atlasUserAdapter, defaultConfiguration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }
}
