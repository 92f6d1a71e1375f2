/*
 * Abstract base for connectors that pass the service, user adapter, default configuration,
 * new-connector flag, last-update time and mapping-template path straight to AbstractConnector,
 * adding no state or behavior of its own.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;

public abstract class AbstractPluginConnector<T extends AbstractConnectorConfigurationImpl> extends
	AbstractConnector<T> {
	
	protected AbstractPluginConnector(ConnectorService connectorService,
									  AtlasUserAdapter atlasUserAdapter,
									  T defaultConfiguration, boolean newConnector, long lastUpdated,
									  String pathToAttributeMappingTemplate)
		throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, defaultConfiguration, newConnector, lastUpdated,
			  pathToAttributeMappingTemplate);
	}
}
