/*
 * A connector that does no work: a sync attempt marks the sync status as failed, user lookups
 * always report not found, and it exposes no connector attributes. Every capability flag it
 * overrides returns false. It is paired with UnavailableConnectorConfiguration, which names this
 * class through tellConnectorClass.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnavailableConnector extends AbstractConnector<UnavailableConnectorConfiguration> {
	private static final Logger logger = LoggerFactory.getLogger(UnavailableConnector.class);
	
	
	public UnavailableConnector(
		@Nonnull ConnectorService connectorService,
		@Nonnull AtlasUserAdapter atlasUserAdapter,
		@Nonnull UnavailableConnectorConfiguration defaultConfiguration) throws ConfigurationFailedException {
		
		// Passes the services and the configuration through to AbstractConnector unchanged, with
		// fixed values for the remaining constructor parameters.
		super(
			connectorService,
			atlasUserAdapter,
			defaultConfiguration,
			false,
				0,
				null);
	}

	/**
	 * Reports failure through the status facade with a fixed message, handing over this class's
	 * logger, instead of throwing.
	 */
	@Override
	protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {		
		syncStatusFacade.fail("Sync is not possible with the UnavailableConnector", logger);		
	}

	@Override
	protected @Nonnull FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
		// The identifier and the additional data are ignored, so every lookup gives the same
		// not-found result.
		return FindUserResult.notFound();
	}

	@Override
	public @Nonnull Class<UnavailableConnectorConfiguration> getConfigurationClass() {
		return UnavailableConnectorConfiguration.class;
	}

	@Override
	public @Nonnull String getTypeDisplayName() {
		return "Unavailable";
	}

	@Override
	public @Nonnull List<String> getConnectorAttributes() {
		return Collections.emptyList();
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return false;
	}
	
	/**
	 * With these flags all false, this connector advertises neither full sync, single-user sync,
	 * result generation nor editing.
	 */
	@Override
	public boolean isCanSync() {
		return false;
	}

	@Override
	public boolean isCanGenerateSyncResult() {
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
