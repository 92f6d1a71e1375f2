package de.priritor.usersync.api;

import de.priritor.usersync.impl.AoSyncStatus;
import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * API for accessing the Active Object based persistence layer.
 */
public interface SyncStatusRepository {

    /**
     * Creates the proxy of type SyncStatus
     * @param connectorUID
     * @param simulate
     * @return
     */
    public SyncStatusAoProxy create(String connectorUID, boolean simulate);

    /**
     * Same as create, but with an explicit cluster node name, which must not be null.
     */
    public SyncStatusAoProxy create(String connectorUID, boolean simulate, @Nonnull String clusterNodeName);
    
    /**
     * Fetch the SyncStatus for the provided id
     * @param id
     * @return the SyncStatus, if present
     */
    public Optional<SyncStatusAoProxy> get(int id);
    
    /**
     * Fetch the last SyncStatus for connectorUID
     * @param connectorUID
     * @return
     */
    public SyncStatusAoProxy getLast(String connectorUID);

    /**
     * Fetch all SyncStatus.
     * @return
     */
    public List<SyncStatusAoProxy> getAll();
    
    /**
     * Fetch all SyncStatus who are running or new
     * @return
     */
    public List<SyncStatus> getRunningOrNew();

    /**
     * Paged fetch of one connector's status entries. countForConnector gives the total to page
     * against.
     */
    public List<SyncStatusAoProxy> getAllForConnector(String connectorUID, int offset, int limit);
    
    public int countForConnector(String connectorUID);

    public boolean isRunning(String connectorUID);

    /**
     * Deletes specified synchronization status
     * @param id
     * @return
     */
    public boolean delete(int id);
    
    /**
     * Perform a cleanup of old sync status for a specific connector
     * @param connectorUID
     * @param maxResults
     * @return
     */
    public int cleanup(String connectorUID, int maxResults);
    
    /**
     * maxAgeMsEpoch is a point in time in epoch milliseconds, not a duration.
     */
    public int cleanup(long maxAgeMsEpoch);

    /**
     * Removes all legacy entries older than maxAgeMsEpoch
     * @param maxAgeMsEpoch
     * @return int number of deleted entries
     */
    public int cleanupLegacy(long maxAgeMsEpoch);

    /**
     * Removes all entries with non-existing Connector Uids
     * @return
     */
    public int cleanupForDeletedConnectors();
    
    public List<AoSyncStatus> getSyncStatusOfDeletedConnectors();
    
    public int countSyncUserResults();

    public int countLegacySyncStatus();

    /**
     * Marks sync status entries as dead when needed. The conditions are decided by the
     * implementation.
     */
    public void markSyncsAsDeadIfNeeded();
    
    /**
     * Generates dummy entries for the status repository and related tables.
     * @param countSyncStatus
     * @param clusterNodeName
     * @return
     */
    public int generateDummyEntriesForStatusRepoAndOtherTables(int countSyncStatus, @Nonnull String clusterNodeName);
}
