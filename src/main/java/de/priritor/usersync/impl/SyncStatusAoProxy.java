/*
 * Implements SyncStatus on top of Active Objects rows while holding only the ActiveObjects handle
 * and the row id. Most reads and writes go through getAoSyncStatus, which loads the AoSyncStatus
 * row again inside a transaction and throws NotFoundException when it is gone, so no values are
 * cached between calls. Writers change fields, stamp lastModifiedTime with the current time and
 * save, all within one transaction. Per-user outcomes are counted on the status row and also
 * stored as AoSyncUserResult rows with a JSON copy, which fetchResults pages through. Log messages
 * live in separate AoSyncStatusMessage rows linked to the status.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.heartbeat.HeartbeatSender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transient class to access the values stored in an AoSyncStatus.
 * It fetches the object on each method call.
 *
 */
@SuppressWarnings({
        "unused",
        "WeakerAccess"
})
@JsonAutoDetect
public class SyncStatusAoProxy implements SyncStatus {
    private static final Logger logger = LoggerFactory.getLogger(SyncStatusAoProxy.class);
    // Renders the stored millisecond timestamps as local time with an ISO-8601 zone offset; used
    // by getCreated and getLastModified.
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
    private final ActiveObjects ao;
    private final int id;
    // Optional: the two-argument constructor leaves it null, and sendHeartbeat then does nothing.
    @Nullable
    private final HeartbeatSender heartbeatSender;

    SyncStatusAoProxy(final ActiveObjects ao, final int id) {
        this(ao, id, null);
    }

    SyncStatusAoProxy(final ActiveObjects ao, final int id, @Nullable final HeartbeatSender heartbeatSender) {
        this.ao = ao;
        this.id = id;
        this.heartbeatSender = heartbeatSender;
    }

    @Override
    public boolean isActive() {
        // Each comparison calls getStatus again and so re-reads the row. NEW, RUNNING and
        // CANCELLING count as active; any other status, such as DONE or DEAD, does not.
        return getStatus() == Task.Status.NEW || getStatus() == Task.Status.RUNNING || getStatus() == Task.Status.CANCELLING;
    }

    @Override
    public void setStatus(final Task.Status status) {
        // The status is stored as the enum's toString text and read back with valueOf, so the two
        // must keep matching.
        ao.executeInTransaction(() -> {
            AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatus(status.toString());
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public Result getSyncStatusResult() {
        final String resultString = getAoSyncStatus().getResult();
        // Enum.valueOf throws IllegalArgumentException if the stored text names no Result
        // constant, and NullPointerException if the column is null.
        return Result.valueOf(resultString);
    }

    @Override
    public Task.Status getStatus() {
        final String statusString = getAoSyncStatus().getStatus();
        return Task.Status.valueOf(statusString);
    }

    @Override
    public String getStatusMessage() {
        return getAoSyncStatus().getStatusMsg();
    }

    @Override
    public void setStatusMessage(final String msg) {
        ao.executeInTransaction(() -> {
            AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatusMsg(msg);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public void setSyncStatusResult(final Result result) {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResult(result.toString());
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set result in {} to {}", aoSyncStatus.getID(), result);
            return null;
        });
    }

    @Override
    public String getClusterNode() {
        return getAoSyncStatus().getClusterNode();
    }

    @Override
    public List<String> getMessages() {
        // Messages are selected by the foreign key to this status and ordered by ID ascending, so
        // they come back in the order their rows were numbered.
        return ao.executeInTransaction(() -> {
            final Query msgQuery = Query.select()
                    .where("AO_SYNC_STATUS_ID = ?", id)
                    .order("ID ASC");
            final AoSyncStatusMessage[] aoSyncStatusMessages = ao.find(AoSyncStatusMessage.class, msgQuery);
            List<String> msg = new ArrayList<>();
            for (AoSyncStatusMessage aoSyncStatusMessage : aoSyncStatusMessages) {
                msg.add(aoSyncStatusMessage.getMessage());
            }
            return msg;
        });
    }

    @Override
    public void addMessage(@Nonnull final String message) {
        // Null or empty messages are dropped with a debug line, so callers may pass optional text
        // without checking it first.
        if (StringUtil.isNullOrEmpty(message)) {
            logger.debug("Tried to add a null or empty message to the sync status messages.");
            return;
        }
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            // MESSAGE is supplied at creation. The row is then linked to its status, and the
            // status's modification time is updated in the same transaction.
            final AoSyncStatusMessage msg = ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", message));
            msg.setAoSyncStatus(aoSyncStatus);
            msg.save();

            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Added message {} to {}", message, aoSyncStatus.getID());
            return null;
        });
    }

    @Override
    public void clearStatusMessage() {
        // Clearing stores an empty string rather than null, and like any status-message write it
        // updates lastModifiedTime.
        setStatusMessage("");
    }

    @Override
    public String getConnectorUID() {
        return getAoSyncStatus().getConnUID();
    }

    @Override
    public int getId() {
        // Returns the id read from the row, so unlike the id field this fails with
        // NotFoundException once the row is gone.
        return getAoSyncStatus().getID();
    }

    @Override
    public String getCreated() {
        return dateFormat.format(new Date(getAoSyncStatus().getCreatedTime()));
    }

    @Override
    public String getLastModified() {
        return dateFormat.format(new Date(getAoSyncStatus().getLastModifiedTime()));
    }

    @Override
    public long getDuration() {
        final AoSyncStatus aoSyncStatus = getAoSyncStatus();
        // Whole seconds between creation and last modification, truncated: created at 1000 ms and
        // last modified at 61500 ms gives 60500 / 1000 = 60.
        return (aoSyncStatus.getLastModifiedTime() - aoSyncStatus.getCreatedTime()) / 1000;
    }

    @Override
    public int getAddedCount() {
        return getAoSyncStatus().getAdded();
    }

    @Override
    public int getUpdatedCount() {
        return getAoSyncStatus().getUpdated();
    }

    @Override
    public int getDeletedCount() {
        return getAoSyncStatus().getDeleted();
    }

    @Override
    public int getNotModifiedCount() {
        return getAoSyncStatus().getNotModified();
    }

    @Override
    public int getFailedCount() {
        return getAoSyncStatus().getFailed();
    }

    @Override
    public void addFiltered() {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            // Read and increment happen inside one transaction together with the timestamp update
            // and the save.
            aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public int getFilteredCount() {
        return getAoSyncStatus().getFiltered();
    }

    @Override
    public String getResultFilePath() {
        return getAoSyncStatus().getResultFilePath();
    }

    @Override
    public void setResultFilePath(String resultFilePath) {
        logger.info("setResultFilePath is not supported yet");
        ao.executeInTransaction(() -> {
            AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResultFilePath(resultFilePath);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set resultFilePath in {} to {}", aoSyncStatus.getID(), resultFilePath);
            return null;
        });
    }

    @Override
    public void add(final AtlasUserResult atlasUserResult) {
        // Wraps the user result with null as the first argument of SyncUserResult.create and
        // counts it like any other result.
        add(SyncUserResult.create(null, atlasUserResult));
    }

    @Override
    public void add(final SyncUserResult result) {
        ao.executeInTransaction(() -> {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();

            aoSyncStatus.setLastModifiedTime(System.currentTimeMillis());
            // A successful result increases the counter for its operation. A successful result
            // whose operation is FAILED still counts as failed and marks the run PARTIALLY_FAILED.
            if (result.isSuccess()) {
                switch (result.getOperation()) {
                    case ADDED:
                        aoSyncStatus.setAdded(aoSyncStatus.getAdded() + 1);
                        break;
                    case NOT_MODIFIED:
                        aoSyncStatus.setNotModified(aoSyncStatus.getNotModified() + 1);
                        break;
                    case DELETED:
                        aoSyncStatus.setDeleted(aoSyncStatus.getDeleted() + 1);
                        break;
                    case UPDATED:
                        aoSyncStatus.setUpdated(aoSyncStatus.getUpdated() + 1);
                        break;
                    case FILTERED:
                        aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
                        break;
                    case FAILED:   // if success=false then failed is handled below
                        aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                        aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());

                        break;
                }
            } else {
                // Any unsuccessful result counts as failed whatever its operation, marks the run
                // PARTIALLY_FAILED and copies the user's messages, if present, into message rows
                // through addMessage.
                aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());

                final AtlasUserResult atlasUserResult = result.getAtlasUserResult();
                if (atlasUserResult != null && atlasUserResult.getMessages().isPresent()) {
                    for (String message : atlasUserResult.getMessages().get()) {
                        addMessage(message);
                    }
                }
            }
            // Every result, successful or not, is also stored as its own row with the full JSON,
            // the operation name and the success flag; fetchResults filters these rows and
            // getResultCount counts them.
            ao.create(AoSyncUserResult.class,
                    new DBParam("SYNC_STATUS_ID", aoSyncStatus.getID()),
                    new DBParam("RESULT_JSON", JSONUtil.asJson(result)),
                    new DBParam("OPERATION", result.getOperation().name()),
                    new DBParam("SUCCESS", result.isSuccess())
            );

            // The counters and timestamp changed above are persisted only by this save, after the
            // result row has been created.
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public List<SyncUserResult> fetchResults(final int startIndex, int count, boolean includeSuccess,
                                             boolean includeNotModified) {
        // A negative count means no limit: -1 becomes Integer.MAX_VALUE, while zero and positive
        // counts are used as given.
        final int effectiveCount = count < 0 ? Integer.MAX_VALUE : count;

        return ao.executeInTransaction(() -> {
            final Query query;
            // Three filters: every row; every row except NOT_MODIFIED; or only unsuccessful rows,
            // in which case includeNotModified has no effect.
            if (includeSuccess) {
                if (includeNotModified) {
                    query = Query.select()
                            .where("SYNC_STATUS_ID = ?", getAoSyncStatus().getID());
                } else {
                    query = Query.select()
                            .where("SYNC_STATUS_ID = ? AND OPERATION <> ?",
                                    getAoSyncStatus().getID(),
                                    "NOT_MODIFIED");
                }
            } else {
                query = Query.select()
                        .where("SYNC_STATUS_ID = ? AND SUCCESS = ?", getAoSyncStatus().getID(), false);
            }
            // Ordering by ID lets offset and limit page through results in ID order: startIndex 20
            // with count 10 yields the 21st to 30th rows.
            final AoSyncUserResult[] foundResults = ao.find(AoSyncUserResult.class,
                    query
                            .order("ID")
                            .offset(startIndex)
                            .limit(effectiveCount));
            // Each result is rebuilt from its stored JSON; the OPERATION and SUCCESS columns serve
            // only for filtering.
            return Arrays.stream(foundResults)
                    .map(aoResult -> SyncUserResult.fromJson(aoResult.getResultJson()))
                    .collect(Collectors.toList());
        });
    }

    /**
     * Read from the run's attribute row; a run without one is neither simulated nor scheduled.
     */
    @Override
    public boolean isSimulate() {
        // The attribute row is looked up under the same id as the status row, in its own
        // transaction.
        final AoSyncStatusAttributes attributes = ao.executeInTransaction(() -> ao.get(AoSyncStatusAttributes.class, id));
        return attributes != null && attributes.isSimulate();
    }

    @Override
    public boolean isScheduled() {
        final AoSyncStatusAttributes attributes = ao.executeInTransaction(() -> ao.get(AoSyncStatusAttributes.class, id));
        return attributes != null && attributes.isScheduled();
    }

    @Override
    public void sendHeartbeat() {
        if (heartbeatSender != null) {
            // Hands this proxy to the sender, which can then read the current state of the run.
            heartbeatSender.sendHeartbeat(this);
        }
    }

    @Override
    public int getResultCount() {
        // Counts every result row of the run, with none of fetchResults' filters.
        return ao.executeInTransaction(() -> ao.count(AoSyncUserResult.class,
                "SYNC_STATUS_ID = ?", getAoSyncStatus().getID()));
    }

    // Each call reads the row by primary key inside a transaction. A missing row becomes a
    // NotFoundException instead of a null return, so callers need no null check.
    private AoSyncStatus getAoSyncStatus() {
        return ao.executeInTransaction(() -> {
            final AoSyncStatus syncStatus = ao.get(AoSyncStatus.class, id);
            if (syncStatus != null) {
                return syncStatus;    // Happy path, the only return
            }
            throw new NotFoundException(id);
        });
    }

    // Unchecked, so it passes out of the transaction lambdas and out of any SyncStatus method to
    // the caller; the message names the missing id.
    public static class NotFoundException extends RuntimeException {
        public NotFoundException(int id) {
            super("No SyncStatus found under id " + id);
        }
    }
}
