package de.priritor.usersync.api;

import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Storage for sync status records.
 */
public interface SyncStatusRepository {

    SyncStatusAoProxy create(int connectorId);

    /**
     * Records which cluster node is running the sync.
     */
    SyncStatusAoProxy create(int connectorId, @Nonnull String clusterNode);

    Optional<SyncStatusAoProxy> get(int id);

    /**
     * The most recent sync for the connector.
     */
    SyncStatusAoProxy getLast(int syncConfigId);

    List<SyncStatusAoProxy> getAll();

    List<SyncStatusAoProxy> getAllForConnector(int syncConfigId, int offset, int limit);

    boolean isRunning(int connectorId);

    boolean delete(int id);

    // Deletes SyncStatus objects that haven't been changed after the given date
    // Returns number of deleted Syncs
    int cleanup(long olderThan);

    /**
     * Delete legacy results older than the given timestamp
     */
    int cleanupLegacy(long olderThan);

    /**
     * Count of stored user results.
     */
    int countAtlasUserResults();

    /**
     * Count of legacy sync status entries.
     */
    int countLegacySyncStatus();

    /**
     * Marks syncs as dead that are still marked as running but are no longer active.
     */
    void markSyncsAsDeadIfNeeded();

}
