/*
 * Read-only JSON view of one sync run, serialized by Jackson through its getters. Most values are
 * read live from the wrapped SyncStatus, so they reflect that object at the time of serialization.
 * The per-user results, result message and support information are held here and are set only
 * through the constructors. A derived "_self" link points back to the status resource by its id.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The listed names set the order of matching JSON fields, and properties with no listed name are
 * written after them.
 */
@JsonAutoDetect
@JsonPropertyOrder({"status", "statusMessage", "result", "addedCount", "resultCount", "notModifiedCount",
						   "failedCount", "updatedCount", "deletedCount", "filteredCount", "messages", "clusterNode",
						   "connectorUID", "lastModified", "created", "duration", "id", "resultMessage",
						   "resultFilePath", "syncUserResults","connectorSupportInformation"})
public class SyncStatusEntity {
	// Source of every getter except the three held fields below; it is never replaced after
	// construction.
	private final SyncStatus syncStatus;
	
	// Stays null when the one-argument constructor is used, so it is then serialized as null.
	private Collection<SyncUserResult> syncUserResults = null;
	
	@Nullable
	private String resultMessage = null;
	
	@Nullable
	private ConnectorSupportInformation connectorSupportInformation = null;
	
	// Leaves the results, result message and support information null.
	public SyncStatusEntity(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}
	
	public SyncStatusEntity(@Nonnull SyncStatus syncStatus, @Nonnull Collection<SyncUserResult> syncUserResults,
							@Nullable String resultMessage) {
		this.syncStatus = syncStatus;
		this.syncUserResults = syncUserResults;
		this.resultMessage = resultMessage;
	}
	
	// Reuses the three-argument constructor, then adds the support information, which may be null.
	public SyncStatusEntity(@Nonnull SyncStatus syncStatus, @Nonnull Collection<SyncUserResult> syncUserResults,
							@Nullable String resultMessage, @Nullable ConnectorSupportInformation
																	  supportInformation) {
		this(syncStatus, syncUserResults, resultMessage);
		this.connectorSupportInformation = supportInformation;
	}
	
	@Nonnull
	public Task.Status getStatus() {
		return syncStatus.getStatus();
	}
	
	public SyncStatus.Result getSyncStatusResult() {
		return syncStatus.getSyncStatusResult();
	}
	
	public List<String> getMessages() {
		return syncStatus.getMessages();
	}
	
	public String getConnectorUID() {
		return syncStatus.getConnectorUID();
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
	
	public Collection<SyncUserResult> getSyncUserResults() {
		return syncUserResults;
	}
	
	@Nullable
	public String getResultMessage() {
		return resultMessage;
	}
	
	public String getResultFilePath() {
		return syncStatus.getResultFilePath();
	}
	
	public String getSyncStatusMessage() {
		return syncStatus.getStatusMessage();
	}
	
	public boolean isSimulate() {
		return syncStatus.isSimulate();
	}
	
	@Nullable
	public ConnectorSupportInformation getConnectorSupportInformation() {
		return connectorSupportInformation;
	}
	
	// Built from the delegated id; for example, id 42 gives "/syncstatus/42".
	@JsonProperty("_self")
	public String getSelfLink() {
		return "/syncstatus/" + getId();
	}
}
