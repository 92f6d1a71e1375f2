/*
 * State of one sync run: lifecycle status, outcome, messages, timing, owning connector and result
 * file. Default methods derive cancellation from the status and give paged access to results.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import java.util.List;

public interface SyncStatus extends AtlasUserStatusObject {

    int MAX_RESULTS = 3000;

    enum Status {
        NEW, RUNNING, DONE, CANCELLING, CANCELLED, DEAD
    }

    enum Result {
        PENDING, FAILED, PARTIALLY_FAILED, SUCCESS
    }

    /**
     * Each call builds a new facade that wraps this status.
     */
    default SyncStatusFacade facade() {
        return new SyncStatusFacadeImpl(this);
    }

    Status getStatus();

    void setStatus(Status status);

    @Override
    String getStatusMessage();

    @Override
    void setStatusMessage(String statusMessage);

    Result getResult();

    void setResult(Result result);

    List<String> getMessages();

    void addMessage(String message);

    int getConnectorId();

    int getId();

    String getClusterNode();

    String getCreated();

    String getLastModified();

    long getDuration();

    boolean isActive();

    void setResultFilePath(String path);

    String getResultFilePath();

    @Override
    default void cancel() {
        // Only a RUNNING sync moves to CANCELLING. Any other status, NEW for example, is left
        // unchanged, so the call has no effect there.
        if (getStatus() == Status.RUNNING) {
            setStatus(Status.CANCELLING);
        }
    }

    @Override
    default boolean isCancelled() {
        // A sync counts as cancelled while cancellation is pending (CANCELLING) and after it has
        // finished (CANCELLED).
        return getStatus() == Status.CANCELLING || getStatus() == Status.CANCELLED;
    }

    default List<AtlasUserResult> fetchResults(int startIndex, int count) {
        // The short form always requests results in the form meant for JSON requests.
        return fetchResults(startIndex, count, true);
    }

    List<AtlasUserResult> fetchResults(int startIndex, int count, boolean forJsonRequest);

}
