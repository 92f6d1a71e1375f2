/*
 * Wraps a SyncStatus so that only its id, result, task status, connector UID, timestamps and a
 * self link are serialised, each read live from the wrapped status.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;

/**
 *
 * Defines a reduced set of sync status properties.
 *
 */
@JsonAutoDetect
public class ReducedSyncStatus
{
	private final SyncStatus syncStatus;

	public ReducedSyncStatus( final SyncStatus syncStatus )
	{
		this.syncStatus = syncStatus;
	}

	public int getId()
	{
		return this.syncStatus.getId();
	}

	public SyncStatus.Result getResult()
	{
		// Published under the JSON name result, taken from getSyncStatusResult.
		return this.syncStatus.getSyncStatusResult();
	}

	public Task.Status getStatus()
	{
		return this.syncStatus.getStatus();
	}

	public String getConnectorUID()
	{
		return this.syncStatus.getConnectorUID();
	}

	public String getCreated()
	{
		return this.syncStatus.getCreated();
	}

	public String getLastModified()
	{
		return this.syncStatus.getLastModified();
	}

	/**
	 * Built from the id, so id 42 yields "/syncstatus/42" under the JSON key _self.
	 */
	@JsonProperty("_self")
	public String getSelfLink()
	{
		return "/syncstatus/" + getId();
	}
}
