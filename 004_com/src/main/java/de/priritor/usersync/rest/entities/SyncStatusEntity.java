/*
 * JSON view of one sync run, reading counts, status, messages, timestamps and the result file path
 * from the wrapped SyncStatus. The three constructors decide which of the extra fields (per-user
 * results, a result message and connector support information) are filled; those not supplied stay
 * null. Jackson writes the fields in the order fixed by the class annotation, and a _self link is
 * derived from the status id.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson writes the properties named here in this order; properties not in the list come after
 * them.
 */
@JsonAutoDetect
@JsonPropertyOrder(value={ "status", "result", "addedCount", "resultCount", "notModifiedCount", "failedCount", "updatedCount",
		"deletedCount", "filteredCount", "messages", "clusterNode", "connectorUID", "lastModified", "created", "duration", "id",
		"resultMessage", "resultFilePath", "syncUserResults", "connectorSupportInformation" })
public class SyncStatusEntity
{

	private final SyncStatus syncStatus;

	// Stays null when the single-argument constructor is used, so the JSON carries null rather
	// than an empty list.
	private List<SyncUserResult> syncUserResults = null;

	@Nullable
	private String resultMessage = null;

	@Nullable
	private ConnectorSupportInformation connectorSupportInformation = null;

	// Lightest form: only the wrapped status is set, so getSyncUserResults, getResultMessage and
	// getConnectorSupportInformation all return null.
	public SyncStatusEntity( final SyncStatus syncStatus )
	{
		this.syncStatus = syncStatus;
	}

	public SyncStatusEntity( final SyncStatus syncStatus, final List<SyncUserResult> syncUserResults, @Nullable final String resultMessage )
	{
		this.syncStatus = syncStatus;
		// The list is stored by reference, not copied, so the caller's later changes appear in the
		// output.
		this.syncUserResults = syncUserResults;
		this.resultMessage = resultMessage;
	}

	public SyncStatusEntity( final SyncStatus syncStatus, final List<SyncUserResult> syncUserResults, @Nullable final String resultMessage,
			@Nullable final ConnectorSupportInformation supportInformation )
	{
		// Delegating to the three-argument constructor keeps the shared assignments in one place;
		// only the support information is added here.
		this( syncStatus, syncUserResults, resultMessage );
		this.connectorSupportInformation = supportInformation;
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getStatus()
	 */
	@Nonnull
	public Task.Status getStatus()
	{
		return this.syncStatus.getStatus();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getSyncStatusResult()
	 */
	public SyncStatus.Result getSyncStatusResult()
	{
		return this.syncStatus.getSyncStatusResult();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getMessages()
	 */
	public List<String> getMessages()
	{
		return this.syncStatus.getMessages();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getConnectorUID()
	 */
	public String getConnectorUID()
	{
		return this.syncStatus.getConnectorUID();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getId()
	 */
	public int getId()
	{
		return this.syncStatus.getId();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getClusterNode()
	 */
	public String getClusterNode()
	{
		return this.syncStatus.getClusterNode();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getAddedCount()
	 */
	public int getAddedCount()
	{
		return this.syncStatus.getAddedCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getUpdatedCount()
	 */
	public int getUpdatedCount()
	{
		return this.syncStatus.getUpdatedCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getDeletedCount()
	 */
	public int getDeletedCount()
	{
		return this.syncStatus.getDeletedCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getFilteredCount()
	 */
	public int getFilteredCount()
	{
		return this.syncStatus.getFilteredCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getNotModifiedCount()
	 */
	public int getNotModifiedCount()
	{
		return this.syncStatus.getNotModifiedCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getFailedCount()
	 */
	public int getFailedCount()
	{
		return this.syncStatus.getFailedCount();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getCreated()
	 */
	public String getCreated()
	{
		return this.syncStatus.getCreated();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getLastModified()
	 */
	public String getLastModified()
	{
		return this.syncStatus.getLastModified();
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getDuration()
	 */
	public long getDuration()
	{
		return this.syncStatus.getDuration();
	}

	/**
	 * @return the resultCount
	 */
	public int getResultCount()
	{
		// Unlike the other extras, resultCount is read from the SyncStatus instead of from a field
		// of this entity.
		return this.syncStatus.getResultCount();
	}

	/**
	 * @return the syncUserResults
	 */
	public List<SyncUserResult> getSyncUserResults()
	{
		return this.syncUserResults;
	}

	/**
	 * @return the resultMessage
	 */
	public String getResultMessage()
	{
		return this.resultMessage;
	}

	/**
	 * @see de.priritor.usersync.api.SyncStatus#getResultFilePath()
	 */
	public String getResultFilePath()
	{
		return this.syncStatus.getResultFilePath();
	}

	/**
	 * @return the connectorSupportInformation
	 */
	@Nullable
	public ConnectorSupportInformation getConnectorSupportInformation()
	{
		return this.connectorSupportInformation;
	}

	// Same link scheme as ReducedSyncStatus, so both views of one status point to the same path,
	// e.g. id 7 gives "/syncstatus/7".
	@JsonProperty("_self")
	public String getSelfLink()
	{
		return "/syncstatus/" + getId();
	}
}
