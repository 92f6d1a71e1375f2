package de.priritor.usersync.external.api.service;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import jakarta.annotation.Nonnull;

/**
 * Service entry point for syncing one user from an external source on demand.
 */
public interface ExternalUserSyncService {
    /**
     * Sync a single user from an external source.
     *
     * @param connectorUniqueId the unique id of the connector
     * @param identifier the (type specific) identifier of the user
     * @throws ConnectorNotAvailableException if the connector is not available
     * @throws ConnectorFactoryNotAvailableException if the connector factory is not available
     * @throws ConfigurationFailedException if the configuration of the connector failed
     * @throws ConnectorNotFoundException if the connector is not found
     * @return the result of the sync
     */
    ExternalSyncSingleUserResult syncSingleUser(@Nonnull String connectorUniqueId, @Nonnull String identifier)
            throws ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException;
}
