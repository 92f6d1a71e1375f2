/*
 * Read-only JSON view of one sync connector, combining the Connector itself with state gathered by
 * the caller: a validity flag, host application attributes, the last SyncStatus, the directory
 * selection and the pending notifications. Most getters forward straight to the Connector or its
 * ConnectorConfiguration, so each serialisation reads the connector's current values. The
 * CronExpressionValidator is held only to compute the next scheduled sync time from the configured
 * cron expression.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson detects the getters as properties, and ignoreUnknown lets JSON with extra fields be read
 * without failing.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorEntity
{

	private final Connector<?> connector;

	private final SyncStatus syncStatus;

	private final Map<String, String> hostApplicationAttributes;

	private final DirectorySelection directorySelection;

	private final CronExpressionValidator cronExpressionValidator;

	/**
	 * Computed by the caller and only echoed back through isValid; the entity does no validation
	 * of its own.
	 */
	private final boolean valid;
	/**
	 * Kept by reference and returned as-is by getNotifications, so later changes to the passed
	 * list show up in the output.
	 */
	private final List<Notification> notifications;

	public ConnectorEntity( final Connector<?> connector, final boolean valid, @Nullable final Map<String, String> hostApplicationAttributes,
			@Nullable final SyncStatus syncStatus, @Nonnull final DirectorySelection directorySelection,
			@Nonnull final List<Notification> notifications, final CronExpressionValidator cronExpressionValidator )
	{
		this.connector = connector;
		this.valid = valid;
		this.syncStatus = syncStatus;
		this.hostApplicationAttributes = hostApplicationAttributes;
		this.directorySelection = directorySelection;
		this.notifications = notifications;
		this.cronExpressionValidator = cronExpressionValidator;
	}

	public String getUniqueId()
	{
		return this.connector.getUniqueId();
	}

	public ConnectorConfiguration getConfiguration()
	{
		return this.connector.getConfiguration();
	}

	public String getType()
	{
		// Reports the runtime class of the connector, not a configured value;
		// Class.getCanonicalName returns null for anonymous and local classes.
		return connector.getClass().getCanonicalName();
	}

	public String getTypeDisplayName()
	{
		return this.connector.getTypeDisplayName();
	}

	@JsonProperty
	List<String> getConnectorAttributes()
	{
		return this.connector.getConnectorAttributes();
	}

	public boolean isAllowCustomConnectorAttributes()
	{
		return this.connector.isAllowCustomConnectorAttributes();
	}

	public boolean isAllowCustomAttributeMapping()
	{
		return this.connector.isAllowCustomAttributeMapping();
	}

	public boolean isAllowSelectingFindByAttribute()
	{
		return this.connector.isAllowSelectingFindByAttribute();
	}

	public boolean isEditable()
	{
		return this.connector.isEditable();
	}

	public boolean isSelectableGroupAttribute()
	{
		return this.connector.isSelectableGroupAttribute();
	}

	public boolean isCleanupConfigurable()
	{
		return this.connector.isCleanupConfigurable();
	}

	public boolean isCanCopyUsers()
	{
		return this.connector.isCanCopyUsers();
	}

	public TargetTypeMap getAttributeMappingTemplates()
	{
		return this.connector.getAttributeMappingTemplates();
	}

	@JsonProperty
	Map<String, String> getHostApplicationAttributes()
	{
		// The constructor accepts null here; substituting an empty map makes the JSON field
		// serialise as {} instead of null.
		if ( this.hostApplicationAttributes != null )
		{
			return this.hostApplicationAttributes;
		}
		return Collections.emptyMap();
	}

	public long getLastUpdated()
	{
		return this.connector.getLastUpdated();
	}

	public String getLastUpdatedUTC()
	{
		// Formats with the JVM default locale and default time zone through
		// DateFormat.getDateTimeInstance, taking the connector's epoch-millisecond timestamp.
		return DateFormat.getDateTimeInstance().format( new Date( this.connector.getLastUpdated() ) );
	}

	public boolean isValid()
	{
		return this.valid;
	}

	@Nullable
	public SyncStatus getSyncStatus()
	{
		return this.syncStatus;
	}

	public boolean isCanBeScheduled()
	{
		return this.connector.isCanBeScheduled();
	}

	public long getNextScheduledSync()
	{
		final ConnectorConfiguration config = this.connector.getConfiguration();
		// Returns the sentinel -1 when scheduling is off, so clients must test for a negative
		// value before treating the result as a time.
		if ( !config.isScheduled() )
		{
			// No sync is scheduled for this connector
			return -1L;
		}
		// Only reached for scheduled connectors; the configured cron expression is turned into a
		// long by the validator.
		return this.cronExpressionValidator.getNextScheduledSyncAsLong( config.getCronExpression() );
	}

	public boolean isCanSync()
	{
		return this.connector.isCanSync();
	}

	public boolean isSyncEnabled()
	{
		return this.connector.getConfiguration().isSyncEnabled();
	}

	public boolean isCanSyncSingleUser()
	{
		return this.connector.isCanSyncSingleUser();
	}

	public boolean isSelectableDirectory()
	{
		return this.connector.isSelectableDirectory();
	}

	public boolean isAllowCreatingNewDirectory()
	{
		return this.connector.isAllowCreatingNewDirectory();
	}

	public boolean isAllowGroupConfiguration()
	{
		return this.connector.isAllowGroupConfiguration();
	}

	public DirectorySelection getDirectorySelection()
	{
		return this.directorySelection;
	}

	public boolean isAuthorizationRequired()
	{
		return this.connector.isAuthorizationRequired();
	}

	public String getAuthorizationCodeUrl()
	{
		return this.connector.getAuthorizationCodeUrl();
	}

	/**
	 * The JSON property name canHaveRequiredGroupsGroovyExpression differs from the connector
	 * method it reads, isCanUseRequiredConnectorGroupsGroovy.
	 */
	public boolean isCanHaveRequiredGroupsGroovyExpression()
	{
		return this.connector.isCanUseRequiredConnectorGroupsGroovy();
	}

	public boolean isNew()
	{
		return this.connector.isNew();
	}

	public boolean isCanOverrideDefaultConnectTimeoutForOkHttp()
	{
		return this.connector.isCanOverrideDefaultConnectTimeoutForOkHttp();
	}

	public List<Notification> getNotifications()
	{
		return this.notifications;
	}

	public boolean isCanHaveRequiredGroups()
	{
		return connector.isCanHaveRequiredGroups();
	}

	public boolean isHasProvisioningSettings()
	{
		return connector.isHasProvisioningSettings();
	}

	/**
	 * Exposed as canFetchRequiredGroups although it reads isCanFetchRequiredConnectorGroups on the
	 * connector.
	 */
	public boolean isCanFetchRequiredGroups()
	{
		return connector.isCanFetchRequiredConnectorGroups();
	}

}
