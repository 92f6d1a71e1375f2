package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import java.util.List;

/**
 * <p>SyncStatus interface.</p>
 *
 */
public interface SyncStatus extends AtlasUserStatusObject, Task {

    /**
     * Constant <code>MAX_RESULTS=Integer.MAX_VALUE</code>
     */
    int MAX_RESULTS = Integer.MAX_VALUE;

    /**
     * <p>facade.</p>
     *
     * @return a {@link SyncStatusFacade} object.
     */
    default SyncStatusFacade facade() {
        // Each call builds a new facade around this status, so state kept in the facade itself is
        // not shared between calls.
        return new SyncStatusFacadeImpl(this);
    }

    /**
     * <p>getStatus.</p>
     *
     * @return a {@link de.priritor.commons.task.api.Task.Status} object.
     */
    Status getStatus();

    /**
     * <p>setStatus.</p>
     *
     * @param status a {@link de.priritor.commons.task.api.Task.Status} object.
     */
    void setStatus(Status status);

    /**
     * <p>getStatusMessage.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getStatusMessage();

    /**
     * <p>setStatusMessage.</p>
     *
     * @param s a {@link java.lang.String} object.
     */
    void setStatusMessage(String s);

    /**
     * <p>clearStatusMessage.</p>
     */
    void clearStatusMessage();

    /**
     * <p>getSyncStatusResult.</p>
     *
     * @return a {@link Result} object.
     */
    Result getSyncStatusResult();

    /**
     * <p>setSyncStatusResult.</p>
     *
     * @param result a {@link Result} object.
     */
    void setSyncStatusResult(Result result);

    List<String> getMessages();

    /**
     * <p>addMessage.</p>
     *
     * @param s a {@link java.lang.String} object.
     */
    void addMessage(String s);

    /**
     * <p>getConnectorUID.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getConnectorUID();

    /**
     * <p>getId.</p>
     *
     * @return a int.
     */
    int getId();

    /**
     * <p>getClusterNode.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getClusterNode();

    /**
     * <p>getCreated.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getCreated();

    /**
     * <p>getCreatedTime.</p>
     *
     * @return a long.
     */
    long getCreatedTime();

    /**
     * <p>getLastModified.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getLastModified();

    /**
     * <p>getDuration.</p>
     *
     * @return a long.
     */
    long getDuration();

    /**
     * <p>isActive.</p>
     *
     * @return a boolean.
     */
    boolean isActive();

    /**
     * <p>setResultFilePath.</p>
     *
     * @param s a {@link java.lang.String} object.
     */
    void setResultFilePath(final String s);

    /**
     * <p>getResultFilePath.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getResultFilePath();

    /**
     * This method adds the provided {@link SyncUserResult} to this status.
     *
     * @param result a {@link SyncUserResult} object.
     */
    void add(SyncUserResult result);

    /**
     * <p>isSimulate.</p>
     *
     * @return a boolean.
     */
    boolean isSimulate();

    /**
     * <p>isScheduled.</p>
     *
     * @return a boolean.
     */
    boolean isScheduled();

    /**
     * <p>sendHeartbeat.</p>
     */
    void sendHeartbeat();

    @Override
    default void cancel() {
        // Cancelling only moves a RUNNING task to CANCELLING; tasks in any other state, including
        // finished ones, are left unchanged, so repeated calls are harmless.
        if (this.getStatus() == Task.Status.RUNNING) {
            this.setStatus(Task.Status.CANCELLING);
        }
    }

    @Override
    default boolean isCancelled() {
        // CANCELLING already counts as cancelled, so workers polling this stop before the task
        // reaches CANCELLED.
        return getStatus() == Task.Status.CANCELLING || getStatus() == Task.Status.CANCELLED;
    }

    /**
     * Result enum allows to check the success of synchronization run.
     */
    enum Result {PENDING, FAILED, PARTIALLY_FAILED, SUCCESS}
}
