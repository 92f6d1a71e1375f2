package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

/**
 * Where a bulk operation over many users (e.g. {@code applyToAll}) reports its progress and each
 * result; as a cancel handle it tells the operation to stop before the next user. A sync run is one.
 */
public interface AtlasUserStatusObject extends CancelHandle {

    /**
     * Records the result for one user; the counts below follow from the recorded results.
     */
    void add(AtlasUserResult atlasUserResult);

    /**
     * Records one user that was left out by a filter.
     */
    void addFiltered();

    /**
     * These counts come from the results passed to add. A user left out by a filter shows only in
     * getFilteredCount.
     */
    int getAddedCount();

    int getUpdatedCount();

    int getDeletedCount();

    int getNotModifiedCount();

    int getFailedCount();

    int getFilteredCount();

    int getResultCount();

    String getStatusMessage();

    /**
     * A short line about the progress, e.g. "Processed 100 of 2000 users".
     */
    void setStatusMessage(String statusMessage);
}
