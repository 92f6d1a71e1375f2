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

/**
 * API for User Sync
 */
public interface UserSyncService {

	/**
	 * Run a User Synchronization for a connector.
	 * @param connectorUID
	 * @param simulate If true, a simulated run is performed
	 * @return SyncStatus
	 * @throws ConnectorNotFoundException
	 * @throws ConnectorNotAvailableException
	 */
	public SyncStatus sync(String connectorUID, boolean simulate)
			throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
			ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Run a User Synchronization for a connector referenced by its old id
     * @param connectorId
     * @param legacyId
     * @throws ConnectorNotFoundException
     * @throws ConnectorNotAvailableException
     */
    public void sync(final String connectorId, final int legacyId)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException,
            ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Syncs one user using the supplied user and group data. Both may be null.
     */
    public SyncSingleUserResult syncSingleUser(@Nonnull final String connectorUID,
                                                @Nullable final MapStructuredData userData,
                                                @Nullable final Map<String, Set<String>> groupData,
                                                @Nonnull final String syncMode,
                                                final boolean isSimulation) throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;

    /**
     * Same as the overload above, with an optional user name added.
     */
    public SyncSingleUserResult syncSingleUser(@Nonnull final String connectorUID,
                                                @Nullable final MapStructuredData userData,
                                                @Nullable final Map<String, Set<String>> groupData,
                                                @Nullable String userName,
                                                @Nonnull final String syncMode,
                                                final boolean isSimulation) throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;


	/**
	 * Get all connector names.
	 * @return Label is the connector name, value the unique ID.
	 */
	public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * Returns the uID of the connector that has this as its legacy Id
     * or null if no such connector exists
     * @param legacyId
     * @return Connector Uid
     */
    @Nullable
    public String getConnectorUIDforLegacyId(final int legacyId);

    /**
     * Returns true if the usersync plugin is initialized
     * @return
     */
    public boolean isUserSyncInitialized();

    /**
     * Triggers the initialization of the user sync plugin.
     */
    public void initUserSync();

    /**
     * Returns the analytics data for a specific connector
     * @param connectorId
     * @return
     */
    public Map<String, Object> getAnalyticsData(final int connectorId);
}
