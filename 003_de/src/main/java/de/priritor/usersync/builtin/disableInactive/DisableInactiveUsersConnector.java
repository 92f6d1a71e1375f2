package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class DisableInactiveUsersConnector extends AbstractConnector<DisableInactiveUsersConnectorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(DisableInactiveUsersConnector.class);

    DisableInactiveUsersConnector(
            final int id,
            final ConnectorService connectorService,
            final DisableInactiveUsersConnectorConfiguration connectorConfiguration,
            final boolean newConnector,
            final @Nonnull AttributeTransformerFactory transformerFactory) {
        super(id, connectorService, connectorConfiguration, newConnector, transformerFactory);
    }

    @Override
    @Nonnull
    public ValidationResult getValidationResult() {
        ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getMaxDurationSinceLastLogin())) {
            result.add("maxDurationSinceLastLogin", "Max duration must be set.", null);
        }
        return result;
    }

    /**
     * We do not use doSync as we need to override the sync method to put our custom Function in place
     */
    @Override
    public void sync(final @Nonnull SyncFunction syncFunction, final @Nonnull SyncStatus syncStatus) {
        AtlasUserAdapter atlasUserAdapter = syncFunction.getAtlasUserAdapter();
        if (!isValid()) {
            syncStatus.setResult(SyncStatus.Result.FAILED);
            syncStatus.addMessage("Connector is not valid or unconfigured, cannot start sync");
            syncStatus.setStatus(SyncStatus.Status.DONE);
            return;
        }
        final DisableUsersFunction disableUsersFunction = new DisableUsersFunction(
                configuration.getMaxDurationSinceLastLogin(),
                atlasUserAdapter,
                syncStatus,
                configuration.isDisableUsersWithoutTimestamp());
        syncStatus.setStatus(SyncStatus.Status.RUNNING);
        syncStatus.setResult(SyncStatus.Result.PENDING);
        try {
            logger.debug("Calling ApplyToAll");
            atlasUserAdapter.applyToAll(configuration.getDirectoryId(), disableUsersFunction, syncStatus);
            syncStatus.setStatus(SyncStatus.Status.DONE);
            if (syncStatus.getResult() != SyncStatus.Result.FAILED
                    && syncStatus.getResult() != SyncStatus.Result.PARTIALLY_FAILED) {
                syncStatus.setResult(SyncStatus.Result.SUCCESS);
            }
        } catch (Exception e) {
            syncStatus.addMessage("Error while disabling users: " + e.getMessage());
            logger.error("CleanupConnector failed", e);
            syncStatus.setResult(SyncStatus.Result.FAILED);
            syncStatus.setStatus(SyncStatus.Status.DONE);
        }
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade statusFacade) {
        // we do not use this method as we need to override the sync method - see above
    }

    @Nullable
    @Override
    protected AtlasUser findUser(@Nonnull String identifier) {
        return null; // we do not support sync single user
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Disable inactive users";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isAllowCustomAttributeMapping() {
        return false;
    }

    @Override
    public boolean isSelectableGroupAttribute() {
        return false;
    }

    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isCanCopyUsers() {
        return false;
    }

    @Nonnull
    @Override
    public Class<DisableInactiveUsersConnectorConfiguration> getConfigurationClass() {
        return DisableInactiveUsersConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getConfigurationFragment() {
        return readFromClasspath("disableInactiveConnectorConfigurationFragment.vm");
    }
}
