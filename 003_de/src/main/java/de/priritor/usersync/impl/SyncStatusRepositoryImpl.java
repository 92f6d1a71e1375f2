/*
 * Stores and queries sync status records through ActiveObjects and hands each one out as a
 * SyncStatusAoProxy that holds only the ActiveObjects handle and the record ID. Each query runs
 * inside executeInTransaction and maps the found rows to proxies by ID. Once the plugin is
 * enabled, the repository marks runs as DEAD if they were left open on this node or on a node the
 * cluster no longer lists. Deleting a status first removes its result file and then its messages
 * and user-result rows. Time-based cleanup works the same way for both the current and the legacy
 * status tables.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("syncStatusRepository")
@ExportAsService
public class SyncStatusRepositoryImpl implements SyncStatusRepository {
    private static final Logger logger = LoggerFactory.getLogger(SyncStatusRepositoryImpl.class);

    private final ActiveObjects ao;
    private final ClusterNodeInformation clusterInformation;
    private final EventPublisher eventPublisher;
    /**
     * Lets the startup dead-marking run once, even if a second matching enable event arrives.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Inject
    public SyncStatusRepositoryImpl(@ComponentImport ActiveObjects ao,
            @ComponentImport EventPublisher eventPublisher, ClusterNodeInformation clusterInformation) {
        this.ao = ao;
        this.eventPublisher = eventPublisher;
        // Registration is undone by the listener below once this plugin's own enable event has
        // been handled.
        eventPublisher.register(this);
        this.clusterInformation = clusterInformation;
    }

    @EventListener
    public void checkForSyncStatusToBeMarkedDead(PluginEnabledEvent pluginEnabledEvent) {
        // Events for other plugins are ignored, so the listener stays registered until the key
        // read from the plugin properties matches.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            // we want to run this method only once as soon as our Plugin is enabled
            eventPublisher.unregister(this);
            if (initialized.compareAndSet(false, true)) {
                logger.debug("Checking for SyncStatus to be marked DEAD");
                markSyncsAsDeadIfNeeded();
            }
            else {
                logger.warn("Already initialized, this method should have benn called only once");
            }
        }
    }

    /**
     * A Sync is running or new on this node after startup, it was killed hard. Mark them as dead.
     */
    @Override
    public void markSyncsAsDeadIfNeeded() {
        // Check all node, even the ones that can be currently down
        Set<String> allNodeIds = clusterInformation.getAllNodeIds();
        // The candidates include CANCELLING as well as RUNNING and NEW, so an interrupted cancel
        // is also marked DEAD.
        for (SyncStatus syncStatus : getRunningOrNew()) {
            // A status is marked DEAD when it belongs to this node, or when its node is not among
            // the known nodes; e.g. on node "A" with known nodes {"A","B"}, runs on "A" and on "C"
            // are marked, but a run on "B" is left alone because it may still be live there.
            if (syncStatus.getClusterNode().equals(clusterInformation.getNodeId())
                    || !allNodeIds.contains(syncStatus.getClusterNode())) {
                syncStatus.setStatus(SyncStatus.Status.DEAD);
                logger.warn("SyncStatus {} from connector {} was marked as RUNNING or NEW  on this node {} "
                        + "on startup, setting status to DEAD", syncStatus.getId(), syncStatus.getConnectorId(),
                        syncStatus.getClusterNode());
            }
        }
    }

    @Override
    public SyncStatusAoProxy create(int connectorId) {
        return create(connectorId, clusterInformation.getNodeId());
    }

    @Override
    public SyncStatusAoProxy create(int connectorId, @Nonnull String nodeId) {
        logger.debug("Creating new SyncStatus for connector {}", connectorId);
        return ao.executeInTransaction(() -> {
            // Created and last-modified times both start at the same millisecond value.
            long now = new Date().getTime();
            AoSyncStatus aoSyncStatus = ao.create(AoSyncStatus.class,
                    new DBParam("STATUS", SyncStatus.Status.NEW.toString()),
                    new DBParam("CONNECTOR_ID", connectorId),
                    new DBParam("CREATED_TIME", now),
                    new DBParam("LAST_MODIFIED_TIME", now),
                    new DBParam("CLUSTER_NODE", nodeId),
                    new DBParam("RESULT", SyncStatus.Result.PENDING.toString())
            );

            // Only the generated ID is kept; the proxy reads and writes through ao from then on.
            return new SyncStatusAoProxy(ao, aoSyncStatus.getID());
        });
    }

    @Override
    public Optional<SyncStatusAoProxy> get(int id) {
        AoSyncStatus syncStatus = ao.executeInTransaction(() -> ao.get(AoSyncStatus.class, id));
        // A missing row becomes an empty Optional instead of an exception.
        if (syncStatus == null) {
            return Optional.empty();
        }
        return Optional.of(new SyncStatusAoProxy(ao, syncStatus.getID()));
    }

    @Override
    @Nullable
    public SyncStatusAoProxy getLast(int connectorId) {
        // The highest ID counts as the newest, so with IDs 3, 7 and 9 for a connector the result
        // wraps 9.
        AoSyncStatus[] statusArray = ao.executeInTransaction(() ->
                ao.find(AoSyncStatus.class, Query.select()
                        .where("CONNECTOR_ID = ?", connectorId)
                        .order("ID DESC") // get the last
                        .limit(1) // we only want the last
                )
        );
        if (statusArray.length < 1) {
            // Null signals that this connector has no status rows at all.
            return null;
        }
        return new SyncStatusAoProxy(ao, statusArray[0].getID());
    }

    @Override
    public List<SyncStatusAoProxy> getAll() {
        return ao.executeInTransaction(() ->
                Arrays.stream(ao.find(AoSyncStatus.class))
                .map(aoSyncStatus -> new SyncStatusAoProxy(ao, aoSyncStatus.getID())).collect(Collectors.toList()));
    }

    @Override
    public List<SyncStatusAoProxy> getAllForConnector(int connectorId, int offset, int count) {
        // A negative count means no limit; e.g. count -1 with offset 0 returns every row, while
        // offset 20 and count 10 returns the 21st to 30th newest.
        int effectiveCount = count < 0 ? Integer.MAX_VALUE : count;
        return ao.executeInTransaction(() ->
                Arrays.stream(ao.find(AoSyncStatus.class,
                                Query.select()
                                        .where("CONNECTOR_ID = ?", connectorId)
                                        .limit(effectiveCount)
                                        .offset(offset)
                                        .order("ID DESC") // start with newest
                ))
                        .map(aoSyncStatus -> new SyncStatusAoProxy(ao, aoSyncStatus.getID()))
                        .collect(Collectors.toList()));
    }

    private List<SyncStatus> getRunningOrNew() {
        return ao.executeInTransaction(() -> {
            // These raw status strings must match the Status names that create writes with
            // toString.
            AoSyncStatus[] withRunningStatus = ao.find(AoSyncStatus.class,
                    " STATUS = 'RUNNING' OR STATUS = 'CANCELLING' OR STATUS = 'NEW' ");
            return Arrays.stream(withRunningStatus).map(aoStatus -> new SyncStatusAoProxy(ao, aoStatus.getID())).collect(Collectors.toList());
        });
    }

    @Override
    public boolean isRunning(int connectorId) {
        return ao.executeInTransaction(() -> {
            AoSyncStatus[] runningStatus = ao.find(AoSyncStatus.class,
                    "CONNECTOR_ID = ? AND ( STATUS = 'RUNNING' OR STATUS = 'CANCELLING' ) ", connectorId);
            return runningStatus.length != 0;
        });
    }

    @Override
    public boolean delete(int id) {
        return ao.executeInTransaction(() -> {
            AoSyncStatus status = ao.get(AoSyncStatus.class, id);
            if (status != null) {
                // The file is removed before the records; a failed file delete is only logged, and
                // the records are still deleted and true is returned.
                String resultFilePath = status.getResultFilePath();
                if (resultFilePath != null) {
                    Path path = Paths.get(resultFilePath);
                    try {
                        Files.deleteIfExists(path);
                    }
                    catch (IOException e) {
                        logger.warn("Deleting result-file {} for status {} failed", path, id, e);
                    }
                }
                delete(status);
                return true;
            }
            // False tells the caller no status with this ID existed.
            return false;
        });
    }


    @Override
    public int cleanup(long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {

            // Seconds are turned into milliseconds before the subtraction; e.g. 86400 gives a
            // cutoff 86,400,000 ms (one day) before now.
            final long olderThan = new Date().getTime() - (olderThanInSeconds * 1000); // a timestamp x second ago

            // Only finished states qualify, so RUNNING, CANCELLING and NEW rows survive however
            // old they are.
            AoSyncStatus[] statusToDelete = ao.find(AoSyncStatus.class,
                    "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ",
                    olderThan
            );
            int count = 0;
            for (AoSyncStatus status : statusToDelete) {
                delete(status);
                count++;
            }
            return count;
        });
    }

    /**
     * Messages and user-result rows are deleted before the status itself, so no remaining row
     * still points to a removed status ID.
     */
    private void delete(AoSyncStatus aoSyncStatus) {
        ao.executeInTransaction(() -> {
            for (AoSyncStatusMessage msg : aoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }
            // A bulk SQL delete by status ID removes the user results without loading them as
            // entities.
            ao.deleteWithSQL(AoAtlasUserResult.class, "SYNC_STATUS_ID = ?", aoSyncStatus.getID());
            ao.delete(aoSyncStatus);
            return null;
        });
    }


    //~ Legacy cleanup

    @Override
    public int cleanupLegacy(long olderThanInSeconds) {
        return ao.executeInTransaction(() -> {

            // Uses the same cutoff arithmetic and the same finished-state filter as cleanup,
            // applied to the legacy table.
            final long olderThan = new Date().getTime() - (olderThanInSeconds * 1000); // a timestamp x second ago

            LegacyAoSyncStatus[] statusToDelete = ao.find(LegacyAoSyncStatus.class,
                    "LAST_MODIFIED_TIME < ? AND (STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ",
                    olderThan
            );
            int count = 0;
            for (LegacyAoSyncStatus status : statusToDelete) {
                deleteLegacy(status);
                count++;
            }
            return count;
        });
    }

    private void deleteLegacy(LegacyAoSyncStatus legacyAoSyncStatus) {
        ao.executeInTransaction(() -> {
            for (LegacyAoSyncStatusMessage msg : legacyAoSyncStatus.getAoSyncStatusMessages()) {
                ao.delete(msg);
            }
            // Legacy statuses share the user-result table, and their rows are matched by the
            // legacy status ID.
            ao.deleteWithSQL(AoAtlasUserResult.class, "SYNC_STATUS_ID = ?", legacyAoSyncStatus.getID());
            ao.delete(legacyAoSyncStatus);
            return null;
        });
    }

    @Override
    public int countAtlasUserResults() {
        // Counts every user-result row across all statuses, current and legacy.
        return ao.executeInTransaction(() ->
                ao.count(AoAtlasUserResult.class)
        );
    }

    @Override
    public int countLegacySyncStatus() {
        return ao.executeInTransaction(() -> ao.count(LegacyAoSyncStatus.class));
    }

}
