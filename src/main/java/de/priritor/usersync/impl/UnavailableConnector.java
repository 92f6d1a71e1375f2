/*
 * Implements a connector that does nothing, so a configuration can still be backed by a connector
 * object. All capability flags return false, and it offers no connector attributes and allows no
 * custom ones. Any sync fails the given status at once with a fixed message, and every user lookup
 * reports not found.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link UnavailableConnector} is a dummy that is used whenever an actual connector could not be instantiated, e.g. because the necessary plugin was disabled or uninstalled.
 */
public class UnavailableConnector extends AbstractConnector<UnavailableConnectorConfiguration> {
	
	private static final Logger logger = LoggerFactory.getLogger( UnavailableConnector.class );
	
	public UnavailableConnector( @Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
			@Nonnull final UnavailableConnectorConfiguration defaultConfiguration ) throws ConfigurationFailedException {
		// The constructor only forwards its arguments and fixed values to AbstractConnector and
		// adds no state of its own.
		super( connectorService, atlasUserAdapter, defaultConfiguration, false, 0L, null );
	}
	
	@Override
	protected void doSync( @Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade ) {
		// No users are read or written; the status is failed through the facade with the given
		// logger, so a started sync ends as failed.
		syncStatusFacade.fail( "Sync is not possible with the UnavailableConnector", logger );
	}
	
	@Nonnull
	@Override
	protected FindUserResult findUser( @Nonnull final String identifier, final MapStructuredData additionalData ) {
		// Every identifier yields notFound, whatever additionalData holds.
		return FindUserResult.notFound();
	}
	
	@Nonnull
	@Override
	public Class<UnavailableConnectorConfiguration> getConfigurationClass() {
		return UnavailableConnectorConfiguration.class;
	}
	
	@Nonnull
	@Override
	public String getTypeDisplayName() {
		return "Unavailable";
	}
	
	@Nonnull
	@Override
	public List<String> getConnectorAttributes() {
		return Collections.emptyList();
	}
	
	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return false;
	}
	
	/**
	 * Together with isCanSyncSingleUser and isEditable returning false, this marks the connector
	 * as unable to sync or be edited.
	 */
	@Override
	public boolean isCanSync() {
		return false;
	}
	
	@Override
	public boolean isCanSyncSingleUser() {
		return false;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
}
