/*
 * A slimmer JSON view of a SyncStatus. Each getter reads from the wrapped status at the time it is
 * called, so the JSON shows the status as it is when serialized, not as it was when this object
 * was built. The property result maps to getSyncStatusResult, and syncStatusMessage maps to
 * getStatusMessage.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;

@JsonAutoDetect
public class ReducedSyncStatus
{
    private final SyncStatus syncStatus;

    public ReducedSyncStatus(SyncStatus syncStatus) {this.syncStatus = syncStatus;}

    public int getId()
    {
        return syncStatus.getId();
    }

    public SyncStatus.Result getResult()
    {
        return syncStatus.getSyncStatusResult();
    }

    public Task.Status getStatus()
    {
        return syncStatus.getStatus();
    }

    public String getConnectorUID()
    {
        return syncStatus.getConnectorUID();
    }

    public String getCreated()
    {
        return syncStatus.getCreated();
    }

    public String getLastModified()
    {
        return syncStatus.getLastModified();
    }

    public String getSyncStatusMessage()
    {
        return syncStatus.getStatusMessage();
    }

    public boolean isSimulate(){
        return syncStatus.isSimulate();
    }

    /**
     * The link is built from getId, so a status with id 42 gets the link "/syncstatus/42".
     */
    @JsonProperty("_self")
    public String getSelfLink(){
        return "/syncstatus/"+getId();
    }
}
