/*
 * Serializes a full sync status: counts, messages, timing and cluster node are read from the
 * wrapped SyncStatus when serialized, while per-user results, a result message and connector
 * support information are present only when passed to the wider constructors. The annotation fixes
 * the output order, and _self, which it does not list, is written after the listed properties.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SyncStatus;

import java.util.List;

@JsonAutoDetect
@JsonPropertyOrder({
        "status",
        "result",
        "addedCount",
        "resultCount",
        "notModifiedCount",
        "failedCount",
        "updatedCount",
        "deletedCount",
        "filteredCount",
        "messages",
        "clusterNode",
        "connectorId",
        "connectorSupportInformation",
        "lastModified",
        "created",
        "duration",
        "id",
        "resultMessage",
        "resultFilePath",
        "results"
})
public class SyncStatusEntity {
    private final SyncStatus syncStatus;

    // Stays null with the one-argument constructor; the class sets no inclusion rule, so unless
    // the mapper is configured otherwise it is written as null rather than left out.
    private List<AtlasUserResult> results = null;

    private String resultMessage = null;

    private ConnectorSupportInformation connectorSupportInformation = null;

    public SyncStatusEntity(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    // Used when per-user results and a summary message are returned with the status; connector
    // support information stays null.
    public SyncStatusEntity(SyncStatus syncStatus, List<AtlasUserResult> results, String resultMessage) {
        this.syncStatus = syncStatus;
        this.results = results;
        this.resultMessage = resultMessage;
    }

    // Delegates to the three-argument constructor first so results and message are set the same
    // way, then adds the support information.
    public SyncStatusEntity(SyncStatus syncStatus, List<AtlasUserResult> result, String resultMessage, ConnectorSupportInformation connectorSupportInformation) {
        this(syncStatus, result, resultMessage);
        this.connectorSupportInformation = connectorSupportInformation;
    }

    public SyncStatus.Status getStatus() {
        return syncStatus.getStatus();
    }

    public SyncStatus.Result getResult() {
        return syncStatus.getResult();
    }

    public List<String> getMessages() {
        return syncStatus.getMessages();
    }

    public int getConnectorId() {
        return syncStatus.getConnectorId();
    }

    public int getId() {
        return syncStatus.getId();
    }

    public String getClusterNode() {
        return syncStatus.getClusterNode();
    }

    public int getAddedCount() {
        return syncStatus.getAddedCount();
    }

    public int getUpdatedCount() {
        return syncStatus.getUpdatedCount();
    }

    public int getDeletedCount() {
        return syncStatus.getDeletedCount();
    }

    public int getFilteredCount() {
        return syncStatus.getFilteredCount();
    }

    public int getNotModifiedCount() {
        return syncStatus.getNotModifiedCount();
    }

    public int getFailedCount() {
        return syncStatus.getFailedCount();
    }

    public String getCreated() {
        return syncStatus.getCreated();
    }

    public String getLastModified() {
        return syncStatus.getLastModified();
    }

    public long getDuration() {
        return syncStatus.getDuration();
    }

    public int getResultCount() {
        return syncStatus.getResultCount();
    }

    // Returns the list exactly as passed in, so the caller's list is what gets serialized.
    public List<AtlasUserResult> getResults() {
        return results;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getResultFilePath() {
        return syncStatus.getResultFilePath();
    }

    public ConnectorSupportInformation getConnectorSupportInformation() {
        return connectorSupportInformation;
    }

    // Builds the same link as the reduced form, for example /syncstatus/7 for id 7, so both views
    // give one link for the same status.
    @JsonProperty(value = "_self")
    public String getSelfLink() {
        return "/syncstatus/" + getId();
    }

}
