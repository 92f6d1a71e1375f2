/*
 * Exposes a subset of a SyncStatus for JSON by delegating each getter to the wrapped status on
 * every call, so the output shows the status as it is at serialization time. It also adds a _self
 * link derived from the status's id.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;

@JsonAutoDetect
public class ReducedSyncStatus {
	private final SyncStatus syncStatus;

	public ReducedSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getId() {
		return syncStatus.getId();
	}

	public SyncStatus.Result getResult() {
		return syncStatus.getSyncStatusResult();
	}

	public Task.Status getStatus() {
		return syncStatus.getStatus();
	}

	public String getConnectorUID() {
		return syncStatus.getConnectorUID();
	}

	public String getCreated() {
		return syncStatus.getCreated();
	}

	public String getLastModified() {
		return syncStatus.getLastModified();
	}

	public String getSyncStatusMessage() {
		return syncStatus.getStatusMessage();
	}

	/**
	 * Jackson writes this under the name "_self"; id 12 yields "/syncstatus/12".
	 */
	@JsonProperty("_self")
	public String getSelfLink() {
		return "/syncstatus/" + getId();
	}
}
