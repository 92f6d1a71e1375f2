package de.priritor.usersync.api;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserSyncService {

    /**
     * Synchronize all users of the specified connector
     * @param connectorName the connector to sync
     * @return the SyncStatus object that monitors the running sync
     */
    SyncStatus sync(String connectorName) throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Variant that takes the id of an already created status record instead of returning a new
     * one.
     */
    void sync(String connectorName, int statusId) throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Syncs one user, found by name. The data and auxiliaryData arguments are optional.
     */
    SyncSingleUserResult syncSingleUser(@Nonnull String connectorName, @Nullable MapStructuredData data, @Nullable Map<String, Set<String>> auxiliaryData,
                                        @Nonnull String userName) throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;

    /**
     * Finds the user by uniqueValue; uniqueAttribute may be null.
     */
    SyncSingleUserResult syncSingleUser(@Nonnull String connectorName, @Nullable MapStructuredData data, @Nullable Map<String, Set<String>> auxiliaryData,
                                        @Nullable String uniqueAttribute, @Nonnull String uniqueValue) throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;

    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * Returns null when no connector matches the legacy id.
     */
    @Nullable
    String getConnectorUIDforLegacyId(int legacyId);

    boolean isUserSyncInitialized();

    void initUserSync();

    /**
     * Provides simple usage analytics data for the specified connector.
     *
     * @param connectorId the ID of the connector
     * @return a {@link Map} with the analytics key value pairs
     */
    Map<String, Object> getAnalyticsData(int connectorId);

}
