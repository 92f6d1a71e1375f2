/*
 * Runs a cleanup pass over every user of the configured directory, using a
 * CleanupInactiveUsersFunction built from the configured maximum time since last login, the flag
 * for users without a timestamp, the cleanup behaviour and the group-removal flag. The public sync
 * replaces the base sync flow: it checks validity, hands the function to the adapter's applyToAll
 * together with the shared SyncStatus, and then sets the final result from what was recorded on
 * that status. The capability methods return fixed answers: no single-user sync, no user lookup,
 * no custom attribute mapping, and a selectable directory.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableInactiveUsersConnector extends AbstractConnector<DisableInactiveConnectorConfiguration> {

	private static final Logger logger = LoggerFactory.getLogger(DisableInactiveUsersConnector.class);

	public DisableInactiveUsersConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull DisableInactiveConnectorConfiguration configuration,
	                                     boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
		// The base constructor receives a resource path for the attribute mapping template, which
		// this connector does not use for mapping since isAllowCustomAttributeMapping returns
		// false.
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
	}

	@Override
	public void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatus syncStatus) {
		final AtlasUserAdapter atlasUserAdapter = syncFunction.getAtlasUserAdapter();

		// An invalid connector ends at once with FAILED and DONE, before any user is touched and
		// before the status is ever set to RUNNING.
		if(!isValid()) {
			syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
			syncStatus.addMessage("Connector is not valid or unconfigured, cannot start sync");
			syncStatus.setStatus(Task.Status.DONE);
			return;
		}

		// The function gets the same syncStatus that is checked after applyToAll, so anything it
		// records there, including a FAILED or PARTIALLY_FAILED result, decides the final outcome
		// below.
		CleanupInactiveUsersFunction cleanupInactiveUsersFunction = new CleanupInactiveUsersFunction(configuration.getMaxDurationSinceLastLogin(), atlasUserAdapter,
		                                                                                             syncStatus, configuration.isDisableUsersWithoutTimestamp(),
		                                                                                             configuration.getCleanupBehaviour(),
		                                                                                             configuration.isRemoveAllGroupAssignmentsOnCleanup());
		// RUNNING and PENDING are set only once validation has passed, so a failed validation
		// never shows up as a running task.
		syncStatus.setStatus(Task.Status.RUNNING);
		syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);
		try {
			logger.debug("Calling ApplyToAll");
			// All per-user work happens inside applyToAll, which calls the cleanup function for
			// the users of the configured directory; the result is only settled after it returns
			// normally.
			atlasUserAdapter.applyToAll(configuration.getDirectoryId(), cleanupInactiveUsersFunction, syncStatus, null);

			syncStatus.setStatus(Task.Status.DONE);
			// A result of FAILED or PARTIALLY_FAILED set during the pass is kept, and anything
			// else, such as the PENDING set above, becomes SUCCESS; for example, one user failing
			// inside the function leaves PARTIALLY_FAILED while the status still turns DONE.
			if(syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
				syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
			}

		} catch (Exception e) {
			// Any exception thrown from the pass ends as FAILED and DONE with its message
			// appended, and results already recorded on the status stay in place.
			syncStatus.addMessage("Error while disabling users: " + e.getMessage());
			logger.error("CleanupConnector failed", e);
			syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
			syncStatus.setStatus(Task.Status.DONE);
		}
	}

	@Override
	protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
		// sync is overridden and never calls doSync, so reaching this method is reported as a
		// failure through the facade.
		syncStatusFacade.fail("doSync() is not implemented and should never be called.", logger);
	}

	@Override
	public boolean isCanSyncSingleUser() {
		return false;
	}

	/**
	 * Unlike the other flags, this returns true, so cleanup settings can be configured for this
	 * connector.
	 */
	@Override
	public boolean isCleanupConfigurable() {
		return true;
	}

	@Override
	public boolean isAllowCustomAttributeMapping() {
		return false;
	}

	@Override
	public boolean isSelectableDirectory() {
		return true;
	}

	@Override
	public boolean isAllowSelectingFindByAttribute() {
		return false;
	}

	@Override
	public boolean isAllowGroupConfiguration() {
		return false;
	}

	@Override
	public boolean isCanCopyUsers() {
		return false;
	}

	@Override
	@Nonnull
	protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
		// No lookup by identifier is offered, which matches isCanSyncSingleUser returning false.
		return FindUserResult.failed("Not implemented");
	}

	@Nonnull
	@Override
	public Class<DisableInactiveConnectorConfiguration> getConfigurationClass() {
		return DisableInactiveConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getTypeDisplayName() {
		return "Cleanup Inactive Users";
	}

	@Override
	public List<String> getConnectorAttributes() {
		// No connector-side attributes are offered, and custom ones are refused by
		// isAllowCustomConnectorAttributes.
		return Collections.emptyList();
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return false;
	}

	@Override
	public boolean isCanHaveRequiredGroups() {
		return false;
	}

	@Override
	public boolean isHasProvisioningSettings() {
		return false;
	}

	@Override
	public boolean isAllowCreatingNewDirectory() {
		return false;
	}
}
