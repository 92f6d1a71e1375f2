/*
 * Provides a read-only JSON view of one connector for a REST response. Most getters forward to the
 * connector or its configuration at serialization time, while the validation result, sync status,
 * host attributes, directory selection and notifications are supplied by the caller. Two
 * package-private getters are still serialized because of an explicit @JsonProperty. The next
 * scheduled run is computed on demand with the injected cron validator.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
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

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorEntity {

	/**
	 * Nearly every getter dereferences this, so a null connector fails during serialization.
	 */
	private final Connector<?> connector;
	private final SyncStatus syncStatus;
	private final Map<String, String> hostApplicationAttributes;
	private final DirectorySelection directorySelection;
	private final CronExpressionValidator cronExpressionValidator;
	private final ValidationResult validationResult;
	private final List<Notification> notifications;

	/**
	 * Only hostApplicationAttributes and syncStatus are marked nullable; the cron validator is
	 * used only when the configuration is scheduled.
	 */
	public ConnectorEntity( @Nonnull Connector<?> connector, @Nonnull ValidationResult validationResult, @Nullable Map<String, String> hostApplicationAttributes, @Nullable SyncStatus syncStatus, @Nonnull DirectorySelection directorySelection, @Nonnull List<Notification> notifications, CronExpressionValidator cronExpressionValidator ) {
		this.connector = connector;
		this.validationResult = validationResult;
		this.syncStatus = syncStatus;
		this.hostApplicationAttributes = hostApplicationAttributes;
		this.directorySelection = directorySelection;
		this.notifications = notifications;
		this.cronExpressionValidator = cronExpressionValidator;
	}

	public String getUniqueId() {
		return connector.getUniqueId();
	}

	public ConnectorConfiguration getConfiguration() {
		return connector.getConfiguration();
	}

	public String getType() {
		// Uses the runtime class, so a subclass reports its own name; getCanonicalName returns
		// null for anonymous and local classes.
		return connector.getClass().getCanonicalName();
	}

	public String getTypeDisplayName() {
		return connector.getTypeDisplayName();
	}

	/**
	 * Package-private, so auto-detection would skip it; the annotation forces it into the output
	 * as connectorAttributes.
	 */
	@JsonProperty
	List<String> getConnectorAttributes() {
		return connector.getConnectorAttributes();
	}

	public boolean isAllowCustomConnectorAttributes() {
		return connector.isAllowCustomConnectorAttributes();
	}

	public boolean isAllowCustomAttributeMapping() {
		return connector.isAllowCustomAttributeMapping();
	}

	public boolean isAllowSelectingFindByAttribute() {
		return connector.isAllowSelectingFindByAttribute();
	}

	public boolean isEditable() {
		return connector.isEditable();
	}

	public boolean isSelectableGroupAttribute() {
		return connector.isSelectableGroupAttribute();
	}

	public boolean isCleanupConfigurable() {
		return connector.isCleanupConfigurable();
	}

	public boolean isCanCopyUsers() {
		return connector.isCanCopyUsers();
	}

	public TargetTypeMap getAttributeMappingTemplates() {
		return connector.getAttributeMappingTemplates();
	}

	/**
	 * Also package-private and forced into the output by the annotation; a null map given to the
	 * constructor is written as an empty object {} rather than as null.
	 */
	@JsonProperty
	Map<String, String> getHostApplicationAttributes() {
		if (hostApplicationAttributes != null) {
			return hostApplicationAttributes;
		}
		return Collections.emptyMap();
	}

	public long getLastUpdated() {
		return connector.getLastUpdated();
	}

	public String getLastUpdatedUTC() {
		// Formats with the JVM's default locale and time zone rather than a fixed zone, building a
		// new DateFormat on each call.
		return DateFormat.getDateTimeInstance().format( new Date( connector.getLastUpdated() ) );
	}

	public boolean isValid() {
		// Reflects the validation result captured at construction, not a fresh validation.
		return validationResult.isValid();
	}

	public ValidationResult getValidationResult() {
		return validationResult;
	}

	@Nullable
	public SyncStatus getSyncStatus() {
		// May be null, and is then written as null because no inclusion rule is set.
		return syncStatus;
	}

	public boolean isCanBeScheduled() {
		return connector.isCanBeScheduled();
	}

	/**
	 * Returns -1 when scheduling is off; otherwise the validator turns the cron expression into
	 * the next run time as a long.
	 */
	public long getNextScheduledSync() {
		ConnectorConfiguration config = connector.getConfiguration();
		if (!config.isScheduled()) {
			return -1;
		}
		return cronExpressionValidator.getNextScheduledSyncAsLong( config.getCronExpression() );
	}

	public boolean isCanSync() {
		return connector.isCanSync();
	}

	public boolean isSyncEnabled() {
		return connector.getConfiguration().isSyncEnabled();
	}

	public boolean isCanSyncSingleUser() {
		return connector.isCanSyncSingleUser();
	}

	public boolean isSelectableDirectory() {
		return connector.isSelectableDirectory();
	}

	public boolean isAllowCreatingNewDirectory() {
		return connector.isAllowCreatingNewDirectory();
	}

	public boolean isAllowGroupConfiguration() {
		return connector.isAllowGroupConfiguration();
	}

	public DirectorySelection getDirectorySelection() {
		return directorySelection;
	}

	public boolean isAuthorizationRequired() {
		return connector.isAuthorizationRequired();
	}

	public String getAuthorizationCodeUrl() {
		return connector.getAuthorizationCodeUrl();
	}

	/**
	 * The property name canHaveRequiredGroupsGroovyExpression differs from the connector method it
	 * reads.
	 */
	public boolean isCanHaveRequiredGroupsGroovyExpression() {
		return connector.isCanUseRequiredConnectorGroupsGroovy();
	}

	public boolean isNew() {
		return connector.isNew();
	}

	public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
		return connector.isCanOverrideDefaultConnectTimeoutForOkHttp();
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public boolean isCanHaveRequiredGroups() {
		return connector.isCanHaveRequiredGroups();
	}

	public boolean isHasProvisioningSettings() {
		return connector.isHasProvisioningSettings();
	}

	/**
	 * Likewise serialized as canFetchRequiredGroups, although it reads
	 * isCanFetchRequiredConnectorGroups.
	 */
	public boolean isCanFetchRequiredGroups() {
		return connector.isCanFetchRequiredConnectorGroups();
	}
}
