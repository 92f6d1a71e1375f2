/*
 * Serializes a short form of a sync status, with only its id, result, state, connector id and
 * timestamps plus a self link; counts, messages and per-user results are left out.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.usersync.api.SyncStatus;

@JsonAutoDetect
public class ReducedSyncStatus {
    private final SyncStatus syncStatus;

    public ReducedSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
        syncStatus.getConnectorId();
    }

    public int getId() {
        return syncStatus.getId();
    }

    public SyncStatus.Result getResult() {
        return syncStatus.getResult();
    }

    public SyncStatus.Status getStatus() {
        return syncStatus.getStatus();
    }

    public int getConnectorId() {
        return syncStatus.getConnectorId();
    }

    public String getCreated() {
        return syncStatus.getCreated();
    }

    public String getLastModified() {
        return syncStatus.getLastModified();
    }

    /**
     * Written under the name _self; for a status with id 42 it yields /syncstatus/42.
     */
    @JsonProperty(value = "_self")
    public String getSelfLink() {
        return "/syncstatus/" + getId();
    }
}
