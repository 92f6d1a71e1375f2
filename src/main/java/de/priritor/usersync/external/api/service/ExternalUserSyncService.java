package de.priritor.usersync.external.api.service;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import javax.annotation.Nonnull;

/**
 * Single-user lookup for callers outside the sync process.
 */
public interface ExternalUserSyncService {
	/**
	 * Just a quick access to a single user. In this case the attributes will not be saved to the database.
	 *
	 * @param connectorId
	 * 		Id of the connector. {@link Connector#UID}
	 * @param username
	 * 		Name of the atlassian user (not the synced user). Typically the same, but you can't get sampleuser0 by querying #1
	 * @return Result
	 * @throws ConfigurationFailedException
	 * 		Connector not properly configured
	 * @throws ConnectorFactoryNotAvailableException
	 * 		No connector factory for this connector
	 * @throws ConnectorNotAvailableException
	 * 		Connector not found
	 */
	ExternalSyncSingleUserResult syncSingleUser(@Nonnull String connectorId, @Nonnull String username) throws ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException;
}
