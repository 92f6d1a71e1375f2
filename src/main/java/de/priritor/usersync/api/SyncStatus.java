package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import java.util.List;

/**
 * A persisted sync run that also acts as a cancellable Task.
 */
public interface SyncStatus extends AtlasUserStatusObject, Task {


    static final int MAX_RESULTS = Integer.MAX_VALUE;

    enum Result {
        PENDING,
        FAILED,
        PARTIALLY_FAILED,
        SUCCESS;
    }

    /**
     * Each call returns a new facade wrapping this status.
     */
    default SyncStatusFacade facade() {
        return new SyncStatusFacadeImpl(this);
    }

    Task.Status getStatus();

    void setStatus(Task.Status status);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    void clearStatusMessage();

    Result getSyncStatusResult();

    void setSyncStatusResult(Result syncStatusResult);

    List<String> getMessages();

    void addMessage(String message);

    String getConnectorUID();

    int getId();

    String getClusterNode();

    String getCreated();

    String getLastModified();

    long getDuration();

    boolean isActive();

    void setResultFilePath(String resultFilePath);

    String getResultFilePath();

    void add(SyncUserResult result);

    /**
     * A simulated run reads and compares, but changes no user.
     */
    boolean isSimulate();

    /**
     * The run was started by the connector's schedule, not by hand.
     */
    boolean isScheduled();

    /**
     * Tells the nodes of the cluster that this run is still alive.
     */
    void sendHeartbeat();

    /**
     * Only a RUNNING sync moves to CANCELLING; in any other state this call does nothing.
     */
    @Override
    default void cancel() {
        if (getStatus() == Task.Status.RUNNING) {
            // This just sets a marker. For actually being cancelled the sync logic itself has to stop
            // processing.
            setStatus(Task.Status.CANCELLING);
        }
    }

    /**
     * A sync counts as cancelled as soon as cancellation is requested, before it has actually
     * stopped.
     */
    @Override
    default boolean isCancelled() {
        return (getStatus() == Task.Status.CANCELLING || getStatus() == Task.Status.CANCELLED);
    }

    /**
     * Convenience overload that includes both messages and attributes.
     */
    default List<SyncUserResult> fetchResults(int startIndex, int count) {
        return fetchResults(startIndex, count, true, true);
    }

    List<SyncUserResult> fetchResults(int startIndex, int count, boolean withMessages, boolean withAttributes);

}
