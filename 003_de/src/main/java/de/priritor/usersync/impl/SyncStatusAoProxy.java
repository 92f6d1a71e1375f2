/*
 * Presents one Active Objects AoSyncStatus row, found by its numeric id, through the SyncStatus
 * interface. It keeps no copy of the data: every getter reloads the row through getAoSyncStatus,
 * which throws NotFoundException once the row is gone. Each mutator runs in
 * ao.executeInTransaction, loads the row, changes one field, stamps the last-modified time with
 * the current milliseconds and saves. Messages and per-user results are kept as separate child
 * rows tied to the status id, and they are read back in ID order. Counters are raised by reading
 * the value, adding one and saving, all inside one transaction.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.Utils;
import de.priritor.usersync.api.SyncStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class SyncStatusAoProxy implements SyncStatus {

  private static final Logger logger = LoggerFactory.getLogger(SyncStatusAoProxy.class);

  /**
   * SimpleDateFormat is not thread-safe, so this single static instance, shared by every proxy
   * that formats created and last-modified times, is only used while holding its lock.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

  /**
   * The proxy holds only the database handle and the row id, so any number of proxies for the same
   * id see the same stored state.
   */
  private final ActiveObjects ao;
  private final int id;

  /**
   * The row is not checked here, so a wrong id only fails later, on first access, with
   * NotFoundException.
   */
  SyncStatusAoProxy(ActiveObjects ao, int id) {
    this.ao = ao;
    this.id = id;
  }

  @Override
  public boolean isActive() {
    // Each getStatus call is a separate database read, so this may load the row up to three times.
    return getStatus() == Status.NEW
        || getStatus() == Status.RUNNING
        || getStatus() == Status.CANCELLING;
  }

  @Override
  public void setStatus(Status status) {
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          aoSyncStatus.setStatus(status.toString());
          // Refreshing the last-modified time on every write keeps getDuration and getLastModified
          // current.
          aoSyncStatus.setLastModifiedTime(new Date().getTime());
          aoSyncStatus.save();
          return null;
        });
  }

  @Override
  public Result getResult() {
    String resultString = getAoSyncStatus().getResult();
    // The stored string must match a Result constant name, or Enum.valueOf throws
    // IllegalArgumentException; a null stored value makes it throw NullPointerException.
    return Result.valueOf(resultString);
  }

  @Override
  public Status getStatus() {
    String statusString = getAoSyncStatus().getStatus();
    return Status.valueOf(statusString);
  }

  @Override
  public String getStatusMessage() {
    return getAoSyncStatus().getStatusMsg();
  }

  @Override
  public void setStatusMessage(String msg) {
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          aoSyncStatus.setStatusMsg(msg);
          aoSyncStatus.setLastModifiedTime(new Date().getTime());
          aoSyncStatus.save();
          return null;
        });
  }

  @Override
  public void setResult(Result result) {
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          aoSyncStatus.setResult(result.toString());
          aoSyncStatus.setLastModifiedTime(new Date().getTime());
          aoSyncStatus.save();
          if (result == SyncStatus.Result.FAILED) {
            // Only FAILED is logged at error level, while every other result is logged at debug
            // level.
            logger.error("Set result in {} to {}", aoSyncStatus.getID(), result);
          } else {
            if (logger.isDebugEnabled())
              logger.debug("Set result in {} to {}", aoSyncStatus.getID(), result);
          }
          return null;
        });
  }

  @Override
  public String getClusterNode() {
    return getAoSyncStatus().getClusterNode();
  }

  @Override
  public List<String> getMessages() {
    return ao.executeInTransaction(
        () -> {
          // Using Query to get the MESSAGE rows in the order they were created
          final Query msgQuery =
              Query.select().where("AO_SYNC_STATUS_ID = ?", id).order("ID ASC");
          // When the status has no messages, find returns an empty array, so the method returns an
          // empty list.
          AoSyncStatusMessage[] aoSyncStatusMessages =
              ao.find(AoSyncStatusMessage.class, msgQuery);

          List<String> msg = new ArrayList<>();

          for (AoSyncStatusMessage aoSyncStatusMessage : aoSyncStatusMessages) {
            msg.add(aoSyncStatusMessage.getMessage());
          }
          return msg;
        });
  }

  @Override
  public void addMessage(String message) {
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();

          // The MESSAGE column is filled when the row is created, and the row is then linked to
          // its parent status before saving.
          AoSyncStatusMessage msg =
              ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", message));
          msg.setAoSyncStatus(aoSyncStatus);
          msg.save();
          // Adding a message also counts as a change to the status row, so its last-modified time
          // moves forward.
          aoSyncStatus.setLastModifiedTime(new Date().getTime());
          aoSyncStatus.save();
          logger.debug("Added message {} to {}", message, aoSyncStatus.getID());
          return null;
        });
  }

  @Override
  public int getConnectorId() {
    return getAoSyncStatus().getConnectorId();
  }

  @Override
  public int getId() {
    // This reads the ID from the loaded row rather than from the field, so it throws
    // NotFoundException when the row has been deleted.
    return getAoSyncStatus().getID();
  }

  @Override
  public String getCreated() {
    // Times are stored as epoch milliseconds and formatted in the JVM default time zone, with the
    // X pattern adding the zone offset.
    Date created = new Date(getAoSyncStatus().getCreatedTime());
    synchronized (dateFormat) {
      return dateFormat.format(created);
    }
  }

  @Override
  public String getLastModified() {
    Date lastModified = new Date(getAoSyncStatus().getLastModifiedTime());
    synchronized (dateFormat) {
      return dateFormat.format(lastModified);
    }
  }

  @Override
  public long getDuration() {
    AoSyncStatus aoSyncStatus = getAoSyncStatus();
    // Integer division truncates to whole seconds: for example, created at 1000 ms and last
    // modified at 62500 ms gives 61500 / 1000 = 61.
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
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          // The read, the increment and the save share one transaction, so the new count is based
          // on the stored value.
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
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          aoSyncStatus.setResultFilePath(resultFilePath);
          aoSyncStatus.setLastModifiedTime(new Date().getTime());
          aoSyncStatus.save();
          logger.debug("Set resultFilePath in {} to {}", aoSyncStatus.getID(), resultFilePath);
          return null;
        });
  }

  @Override
  public void add(AtlasUserResult result) {
    ao.executeInTransaction(
        () -> {
          AoSyncStatus aoSyncStatus = getAoSyncStatus();
          // Uses the same millisecond clock as the other mutators, through
          // System.currentTimeMillis instead of new Date().
          aoSyncStatus.setLastModifiedTime(System.currentTimeMillis());

          // A successful result must carry an operation; otherwise the exception leaves the method
          // before the result row is created and before the save, so no counter change is written.
          if (result.isSuccess()) {
            if (!result.getOperation().isPresent()) {
              throw new NoOperationPresentException();
            }
            // An operation outside these four cases changes no counter, but its result row is
            // still stored below.
            switch (result.getOperation().get()) {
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
            }
          } else {
            // Any failed user marks the whole run PARTIALLY_FAILED, replacing whatever result was
            // stored before, and each of its messages becomes a message row through addMessage.
            aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
            aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());
            if (result.getMessages().isPresent()) {
              for (String message : result.getMessages().get()) {
                addMessage(message);
              }
            }
          }

          // Every result, successful or not, is stored as JSON together with a SUCCESS flag, which
          // lets fetchResults return only the failures.
          ao.create(
              AoAtlasUserResult.class,
              new DBParam("SYNC_STATUS_ID", aoSyncStatus.getID()),
              new DBParam("RESULT_JSON", Utils.asJson(result)),
              new DBParam("SUCCESS", result.isSuccess()));


          aoSyncStatus.save();

          return null;
        });
  }

  @Override
  public List<AtlasUserResult> fetchResults(int startIndex, int count, boolean includeSuccess) {
    // A negative count falls back to 3000 results
    final int effectiveCount = count < 0 ? 3_000 : count;

    return ao.executeInTransaction(
        () -> {
          // Both branches order by ID, so offset paging stays stable. For example, startIndex 100
          // with count -1 gives offset 100 and limit 3000, and includeSuccess false adds SUCCESS =
          // false to the filter.
          Query query =
              (includeSuccess)
                  ? Query.select()
                      .where("SYNC_STATUS_ID = ?", getAoSyncStatus().getID())
                      .order("ID")
                      .offset(startIndex)
                      .limit(effectiveCount)
                  : Query.select()
                      .where(
                          "SYNC_STATUS_ID = ? AND SUCCESS = ?", getAoSyncStatus().getID(), false)
                      .order("ID")
                      .offset(startIndex)
                      .limit(effectiveCount);

          var foundResults = ao.find(AoAtlasUserResult.class, query);

          // Each stored JSON string is turned back into an AtlasUserResult, in the same order as
          // the rows.
          return Arrays.stream(foundResults)
              .map(aoResult -> AtlasUserResult.fromJson(aoResult.getResultJson()))
              .collect(Collectors.toList());
        });
  }

  @Override
  public int getResultCount() {
    // Counts every stored result, successful and failed alike, so this total can differ from what
    // fetchResults returns when includeSuccess is false.
    return ao.executeInTransaction(
        () -> ao.count(AoAtlasUserResult.class, "SYNC_STATUS_ID = ?", getAoSyncStatus().getID()));
  }

  /**
   * Shared by every method; each call loads the row again in its own transaction and turns a
   * missing row into NotFoundException.
   */
  private AoSyncStatus getAoSyncStatus() {
    return ao.executeInTransaction(
        () -> {
          AoSyncStatus syncStatus = ao.get(AoSyncStatus.class, id);
          if (syncStatus == null) {
            throw new NotFoundException(id);
          }
          return syncStatus;
        });
  }

  public static class NotFoundException extends RuntimeException {
    public NotFoundException(int id) {
      super("No SyncStatus found under id " + id);
    }
  }

  public static class NoOperationPresentException extends RuntimeException {
    public NoOperationPresentException() {
      super("No Operation present");
    }
  }
}
