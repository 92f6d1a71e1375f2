package de.priritor.usersync.api;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Synchronization operations on top of the external service contract.
 */
public interface UserSyncService
    extends ExternalUserSyncService {

    /**
     * Performs a user synchronization on the connector identified by <code>connectorName</code>.
     *
     * @param connectorName The name or id of the {@link ConnectorConfiguration} the synchronization will be executed on
     * @param simulate If true the users of connector <code>connectorName</code> will only be read but no changes will be made
     * @param forceSync For global usersync: If <code>true</code> will force the sync to run even combinedSync is not active
     * @throws ConnectorNotFoundException If no connector configuration could be found with the given <code>connectorName</code>
     * @throws ConnectorNotAvailableException If an exception occurred while creating a connector with the connector configuration corresponding to the given <code>connectorName</code>
     * @throws SyncAlreadyRunningException If there is already a sync running for connector <code>connectorName</code>
     */
    SyncStatus sync(@Nonnull String connectorName, boolean simulate, boolean forceSync)
    throws ConnectorNotFoundException,
            ConnectorNotAvailableException,
            SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException,
            ConfigurationFailedException;

    SyncStatus sync(@Nonnull String connectorName, boolean simulate)
    throws ConnectorNotFoundException,
            ConnectorNotAvailableException,
            SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException,
            ConfigurationFailedException;

    /**
     * Variant taking an int argument that returns no status.
     */
    void sync(@Nonnull String connectorName, int len)
    throws ConnectorNotFoundException,
            ConnectorNotAvailableException,
            SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException,
            ConfigurationFailedException;

    SyncSingleUserResult syncSingleUser(
            @Nonnull String connectorName,
            @Nullable MapStructuredData prefetchedAtlasUserData,
            @Nullable Map<String, Set<String>> userAdditionalGroups,
            @Nonnull String userName,
            boolean simulate
    )
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException,
            ConnectorFactoryNotAvailableException;

    /**
     * Same as the overload without overrideDirectoryId, but it also takes a directory id that may
     * be null.
     */
    SyncSingleUserResult syncSingleUser(
            @Nonnull String connectorName,
            @Nullable MapStructuredData prefetchedAtlasUserData,
            @Nullable Map<String, Set<String>> userAdditionalGroups,
            @Nullable String overrideDirectoryId,
            @Nonnull String userName,
            boolean simulate
    )
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException,
            ConnectorFactoryNotAvailableException;

    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * Returns null when no connector matches the legacy id.
     */
    @Nullable
    String getConnectorUIDforLegacyId(int lId);

    boolean isUserSyncInitialized();

    void initUserSync();

    /**
     * The limit is passed through to whatever collects the analytics data.
     */
    Map<String, Object> getAnalyticsData(int limit);
}
