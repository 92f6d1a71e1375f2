/*
 * Declares storage and lookup of SyncStatus records, returned as SyncStatusAoProxy instances. It
 * covers creating runs per connector and cluster node, reading runs singly, per connector or all
 * at once, paging and counting, and deleting or cleaning up old runs.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface SyncStatusRepository {

    SyncStatusAoProxy create(String connectorUid);

    SyncStatusAoProxy create(String connectorUid, @Nonnull String clusterNode);

    /**
     * A run on this node, simulated or not, started by the schedule or by hand.
     */
    SyncStatusAoProxy create(String connectorUid, boolean simulate, boolean scheduled);

    /**
     * Only the lookup by id is wrapped in Optional; getLast returns the proxy directly.
     */
    Optional<SyncStatusAoProxy> get(int id);

    SyncStatusAoProxy getLast(String connectorUid);

    List<SyncStatusAoProxy> getAll();

    List<SyncStatus> getRunningOrNew();

    List<SyncStatusAoProxy> getAllForConnector(String connectorUid, int startIndex, int count);

    int countForConnector(String connectorUid);

    boolean isRunning(String connectorUid);

    boolean delete(int id);

    int cleanup(String connectorUid, int keepCount);

    int cleanup(long olderThan);

    int cleanupLegacy(long olderThan);

    int countSyncUserResults();

    int countLegacySyncStatus();

    void markSyncsAsDeadIfNeeded();
}
