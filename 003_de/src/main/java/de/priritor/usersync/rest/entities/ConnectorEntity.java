/*
 * Presents a connector to JSON as a read-only view: most getters forward to the wrapped Connector,
 * while sync status, host application attributes and directory selection come from the caller and
 * are returned as given. The cron helper pair is used only to work out the next scheduled sync
 * time when that getter is called. Unknown properties are ignored if this type is read from JSON.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.util.cron.CronExpressionValidator;
import de.priritor.usersync.util.cron.CronUtil;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorEntity {
    private final Connector<?> connector;

    private final SyncStatus syncStatus;

    private final Map<String, String> hostApplicationAttributes;

    private final Map<Long, String> directorySelection;

    private final CronExpressionValidator cronExpressionValidator;

    private final CronUtil cronUtil;

    /**
     * hostApplicationAttributes and syncStatus may be null; directorySelection is marked non-null
     * and is handed back unchanged by getDirectorySelection.
     */
    public ConnectorEntity(Connector connector, @Nullable Map<String, String> hostApplicationAttributes, @Nullable SyncStatus syncStatus, @Nonnull Map<Long, String> directorySelection, CronExpressionValidator cronExpressionValidator, CronUtil cronUtil) {
        this.connector = connector;
        this.syncStatus = syncStatus;
        this.hostApplicationAttributes = hostApplicationAttributes;
        this.directorySelection = directorySelection;
        this.cronExpressionValidator = cronExpressionValidator;
        this.cronUtil = cronUtil;
    }

    public int getId() {
        return connector.getId();
    }

    public ValidationResult getValidationResult() {
        return connector.getValidationResult();
    }

    public ConnectorConfiguration getConfiguration() {
        return connector.getConfiguration();
    }

    /**
     * Reports the connector's concrete class by canonical name, so two connectors of the same
     * class share one type value.
     */
    public String getType() {
        return connector.getClass().getCanonicalName();
    }

    public String getTypeDisplayName() {
        return connector.getTypeDisplayName();
    }

    @JsonProperty
    Map<String, String> getConnectorAttributes() {
        return connector.getConnectorAttributes();
    }

    /**
     * Jackson strips the is prefix, so these boolean getters appear under names such as
     * allowCustomConnectorAttributes, canCopyUsers and canSync.
     */
    public boolean isAllowCustomConnectorAttributes() {
        return connector.isAllowCustomConnectorAttributes();
    }

    public boolean isAllowCustomAttributeMapping() {
        return connector.isAllowCustomAttributeMapping();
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

    /**
     * Included the same way as the connector attributes; a null map from the constructor is sent
     * as an empty object instead of null.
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

    public boolean isValid() {
        return connector.isValid();
    }

    /**
     * May be null, since the constructor accepts a null status.
     */
    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public boolean isCanBeScheduled() {
        return connector.isCanBeScheduled();
    }

    /**
     * Gives -1 for a connector that is not scheduled; otherwise returns the value CronUtil
     * computes from the configured cron expression, with the stored validator passed along.
     */
    public long getNextScheduledSync() {
        ConnectorConfiguration config = connector.getConfiguration();
        if (!config.isScheduled()) {
            return -1;
        }

        return cronUtil.getNextScheduledSyncAsLong(config.getCronExpression(), cronExpressionValidator);
    }

    public boolean isCanSync() {
        return connector.isCanSync();
    }

    public boolean isCanSyncSingleUser() {
        return connector.isCanSyncSingleUser();
    }

    public boolean isSelectableDirectory() {
        return connector.isSelectableDirectory();
    }

    public boolean isAllowGroupConfiguration() {
        return connector.isAllowGroupConfiguration();
    }

    public Map<Long, String> getDirectorySelection() {
        return directorySelection;
    }

    public boolean isAuthorizationRequired() {
        return connector.isAuthorizationRequired();
    }

    public boolean isNew() {
        return connector.isNew();
    }
}
