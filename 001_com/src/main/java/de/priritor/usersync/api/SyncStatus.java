/*
 * Describes one user sync run as a task, with accessors for its status, outcome, messages, result
 * file and timing. Cancellation is built on the status alone. cancel asks only a running sync to
 * stop by setting CANCELLING, and isCancelled treats CANCELLING and CANCELLED alike. A stop
 * request therefore counts as cancelled from the moment it is made, not only once the run has
 * ended.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import java.util.List;

/**
 * Represents a User Sync execution.
 */
public interface SyncStatus extends AtlasUserStatusObject, Task {

    public static final int MAX_RESULTS = Integer.MAX_VALUE;
    
    public enum Result { PENDING, FAILED, PARTIALLY_FAILED, SUCCESS }

    /**
     * Initialize a wrapper object to work with the SyncStatus facade.
     * @return
     */
    default SyncStatusFacade facade() { return new SyncStatusFacadeImpl(this); }

    public Status getStatus();

    public void setStatus(Status status);
    
    public String getStatusMessage();
    
    public void setStatusMessage(String message);

    public void clearStatusMessage();
    
    public Result getSyncStatusResult();

    public void setSyncStatusResult(Result result);
    
    public List<String> getMessages();
    
    public void addMessage(String input);

    public String getConnectorUID();

    public int getId();

    public String getClusterNode();

    public String getCreated();

    public String getLastModified();

    public long getDuration();

    public boolean isActive();

    public void setResultFilePath(String resultFilePath);

    public String getResultFilePath();
    
    /**
     * Adds the SyncUserResult to the SyncStatus
     * @param result
     */
    public void add(SyncUserResult result);
    
    public boolean isSimulate();

    @Override
    default void cancel() {
        if (getStatus() == Status.RUNNING) {
            // Any status other than RUNNING is left as it is, so a repeated call, or a call on a
            // sync that is not running, changes nothing.
            setStatus(Status.CANCELLING);
        }
    }

    @Override
    default boolean isCancelled() {
        // True as soon as a stop is requested, before the run has actually stopped.
        return getStatus() == Status.CANCELLING || getStatus() == Status.CANCELLED;
    }
}
