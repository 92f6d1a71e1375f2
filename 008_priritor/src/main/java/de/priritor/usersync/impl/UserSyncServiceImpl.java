/*
 * Starts and carries out user synchronizations for configured connectors, handles single-user
 * syncs and builds per-connector analytics data. A full sync runs in two steps. The first sync
 * overload creates a SyncStatus and schedules an immediate one-off job that carries the connector
 * UID and the status id. The overload taking that pair loads the same status, runs concurrency,
 * license and directory checks, prunes old statuses and hands over to
 * reallySyncAfterPreparationsAndChecks. Outcomes are written onto the shared SyncStatus rather
 * than thrown, while single-user syncs report failures as result objects instead.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.task.api.Task;
import de.priritor.reconfigure.Utils;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingUtils;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.auditlog.UserSyncAuditLogService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService({UserSyncService.class, ExternalUserSyncService.class})
public class UserSyncServiceImpl implements UserSyncService {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncServiceImpl.class);
    // Named by category rather than by class, so the start and end lines written for each sync can
    // be enabled or routed apart from other output; both lines are logged at WARN level.
    private static final Logger startStopLogger = LoggerFactory.getLogger("de.priritor.usersync.startstop");
    // Named logger for calls arriving through the external single-user API.
    private static final Logger externalApiLogger = LoggerFactory.getLogger("de.priritor.usersync.external.api");
    private final ConnectorService connectorService;
    private final SyncFunctionFactory syncFunctionFactory;
    private final SyncStatusRepository syncStatusRepository;
    private final DirectoryAdapter directoryAdapter;
    private final LicenseChecker licenseChecker;
    private final SchedulerService schedulerService;
    private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;
    private final LinchpinEventSender linchpinEventSender;
    private final UserSyncAuditLogService userSyncAuditLogService;

    // SchedulerService is imported from the host application through @ComponentImport; the other
    // collaborators are injected as plain beans.
    @Inject
    public UserSyncServiceImpl(
            ConnectorService connectorService,
            SyncStatusRepository syncStatusRepository,
            SyncFunctionFactory syncFunctionFactory,
            DirectoryAdapter directoryAdapter,
            LicenseChecker licenseChecker,
            ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector,
            @ComponentImport SchedulerService schedulerService,
            LinchpinEventSender linchpinEventSender,
            UserSyncAuditLogService userSyncAuditLogService) {
        this.connectorService = connectorService;
        this.syncFunctionFactory = syncFunctionFactory;
        this.syncStatusRepository = syncStatusRepository;
        this.directoryAdapter = directoryAdapter;
        this.licenseChecker = licenseChecker;
        this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
        this.schedulerService = schedulerService;
        this.linchpinEventSender = linchpinEventSender;
        this.userSyncAuditLogService = userSyncAuditLogService;
    }

    // Does not sync inline: it creates a status, schedules a job that is due now and returns the
    // status at once, so the caller can poll it while the job runs.
    @Override
    public SyncStatus sync(@Nonnull String connectorUID, boolean simulate, boolean runOnThisNode) {
        // A manually started run, so the status is created with scheduled=false; non-simulated
        // manual runs get their audit start entry here, while scheduled runs get theirs in
        // reallySyncAfterPreparationsAndChecks.
        boolean scheduled = false;
        SyncStatus syncStatus = syncStatusRepository.create(connectorUID, simulate, scheduled);
        if (!syncStatus.isScheduled() && !syncStatus.isSimulate()) {
            this.userSyncAuditLogService.syncStarted(syncStatus, this.connectorService);
        }
        // Now we schedule to synchronize this connector now
        Map<String, Serializable> parameters = new HashMap<>();
        // Job parameters must be Serializable; the status id lets the later run find and update
        // the same SyncStatus object returned below.
        parameters.put("CONNECTOR_UID", connectorUID);
        parameters.put("SYNCSTATUS_ID", syncStatus.getId());
        RunMode runMode;
        // RUN_LOCALLY keeps the job on the node that scheduled it, and this choice is noted on the
        // status; otherwise the scheduler runs it once on some node of the cluster.
        if (runOnThisNode) {
            runMode = RunMode.RUN_LOCALLY;
            syncStatus.addMessage("Running locally on this node");
        } else {
            runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        }
        // Schedule.runOnce(new Date()) makes the job due immediately, and the runner key selects
        // SyncJobRunner to execute it.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
                .withSchedule(Schedule.runOnce(new Date()))
                .withRunMode(runMode)
                .withParameters(parameters);
        try {
            JobId jobId = this.schedulerService.scheduleJobWithGeneratedId(jobConfig);
            syncStatus.addMessage("Scheduled with jobid " + jobId);
        } catch (SchedulerServiceException e) {
            logger.error("Scheduling job for immediate sync failed!", e);
        }
        return syncStatus;
    }

    @Override
    public SyncStatus sync(@Nonnull String connectorUID, boolean simulate) {
        return this.sync(connectorUID, simulate, false);
    }

    // Closes the status as DONE with result FAILED and appends the reason; the status object
    // carries the outcome and no exception is raised.
    private void fail(@Nonnull String message, @Nonnull SyncStatus syncStatus) {
        syncStatus.setStatus(Task.Status.DONE);
        syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
        syncStatus.addMessage(message);
    }

    // Runs the sync for a status created earlier. Each failed check closes that status through
    // fail and returns, except a concurrent run, which additionally throws. An unknown status id
    // becomes a RuntimeException, because there is no status to record the failure on.
    @Override
    public void sync(@Nonnull String connectorUID, int syncStatusId) throws SyncAlreadyRunningException {
        SyncStatus syncStatus = this.syncStatusRepository
                .get(syncStatusId)
                .orElseThrow(() -> new RuntimeException("SyncStatus " + syncStatusId + " was not found!"));

        Connector<?> connector;
        // Any failure in the connector lookup is written to the status through its facade and ends
        // the run before any other check.
        try {
            connector = this.connectorService.getConnectorByUniqueId(connectorUID).getConnector();
        } catch (Exception e) {
            syncStatus.facade().fail(e, logger);
            return;
        }

        // The check uses the connector's own unique id. When a sync is already running, this
        // status is closed as failed and SyncAlreadyRunningException reaches the caller.
        if (this.syncStatusRepository.isRunning(connector.getUniqueId())) {
            this.fail("There is already a sync in progress. Check history for more details.", syncStatus);
            throw new SyncAlreadyRunningException();
        }

        // The license is checked before any cleanup, so an unlicensed run changes nothing but its
        // own status.
        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        if (!licenseStatus.isLicensed()) {
            this.fail(licenseStatus.getMessage(), syncStatus);
            return;
        }

        // Prunes history: this connector's statuses down to its resultsToKeep, legacy entries
        // older than 604800 seconds (7 × 24 × 3600), and statuses of connectors that no longer
        // exist.
        syncStatusRepository.cleanup(connectorUID, connector.getConfiguration().getResultsToKeep());
        syncStatusRepository.cleanupLegacy(604800L); // 7 days
        syncStatusRepository.cleanupForDeletedConnectors();

        // Read-only mode is only noted on the status and does not stop the sync.
        if (this.confluenceReadOnlyModeDetector.isReadOnlyMode()) {
            syncStatus.addMessage("Read only mode is active, but we behave like LDAP-directories and sync.");
        }
        ConnectorConfiguration config = connector.getConfiguration();
        // The checks run in order: sync capability, directory existence, directory activity, then
        // writability. The message therefore names the first condition that fails.
        if (!connector.isCanSync()) {
            this.fail("This connector does not support synchronization", syncStatus);
            return;
        }
        if (!this.directoryAdapter.exists(connector.getConfiguration().getDirectoryId())) {
            this.fail(
                    String.format(
                            "Directory %d does not exist", config.getDirectoryId()),
                    syncStatus);
            return;
        }
        if (!this.directoryAdapter.isActive(config.getDirectoryId())) {
            this.fail(String.format("Directory %d is inactive.", config.getDirectoryId()), syncStatus);
            return;
        }
        // The write check is skipped when the configuration overrides it or when the connector is
        // read-only. For example, a non-writable directory with override off and a connector that
        // is not read-only fails here.
        if (!config.isOverrideReadOnlyDirectoryCheck()
                && !this.directoryAdapter.isWritable(config.getDirectoryId())
                && !connector.isReadOnly()) {
            this.fail(String.format("Directory %d is not writable", config.getDirectoryId()), syncStatus);
            return;
        }
        this.reallySyncAfterPreparationsAndChecks(connector, syncStatus);
    }

    // Validates the connector, logs and audits the start, then lets the connector drive the run
    // with a SyncFunction built for this status. Outcomes map as follows: cancellation keeps the
    // status carried by the exception, a destroyed service proxy leaves the status untouched, and
    // other exceptions and errors are recorded through fail, with errors rethrown.
    private void reallySyncAfterPreparationsAndChecks(
            @Nonnull Connector<?> connector, @Nonnull SyncStatus syncStatus) {
        SyncFunction syncFunction = this.syncFunctionFactory.create(connector, syncStatus);
        try {
            if (this.connectorService.validate(connector).isValid()) {
                if (startStopLogger.isWarnEnabled()) {
                    startStopLogger.warn("Starting sync for Connector {} ({})", connector.getName(), connector.getUniqueId());
                }
                // Manual non-simulated runs already received their start entry when the status was
                // created, so only scheduled ones are audited here and each run is logged once.
                if (!syncStatus.isSimulate() && syncStatus.isScheduled()) {
                    this.userSyncAuditLogService.syncStarted(syncStatus, this.connectorService);
                }
                // The connector performs the synchronization and receives syncStatus to update as
                // it goes.
                connector.sync(syncFunction, syncStatus);
            } else {
                // The connector is validated afresh here, not taken from the lookup result.
                this.fail("Connector is not valid or not configured, cannot start sync", syncStatus);
            }
        } catch (SyncCanceledException e) {
            // Cancellation is not treated as a failure: the status held by the exception is copied
            // over and no FAILED result is set.
            logger.debug(e.getMessage(), e);
            syncStatus.setStatus(e.getStatus());
        } catch (Exception e) {
            // ServiceProxyDestroyedException is matched by class name
            if (e.getClass().getName().contains("ServiceProxyDestroyedException")) {
                logger.warn(
                        "ServiceProxyDestroyedException during sync {} in connector {}, this usually happens if the Plugin is disabled or uninstalled while a sync is running.",
                        syncStatus.getId(),
                        connector.getUniqueId());
                logger.warn(
                        "The sync-status will stay RUNNING, but this will change to DEAD when the Plugin is enabled again.");
                logger.warn("", e);
                // we really don't want to set the status to FAILED or DONE here
                return;
            }
            logger.error(
                    "Unexpected exception during sync {} in connector {}", syncStatus.getId(), connector.getUniqueId(), e);
            this.fail(
                    String.format(
                            "Unexpected Exception: %s: %s", e.getClass().getCanonicalName(), e.getMessage()),
                    syncStatus);
        } catch (Error e) {
            // Errors are recorded on the status and then rethrown, so they still propagate after
            // the finally block has run.
            logger.error(
                    "Unexpected error during sync {} in connector {}", syncStatus.getId(), connector.getUniqueId(), e);
            this.fail(
                    String.format("Unexpected Error: %s: %s", e.getClass().getCanonicalName(), e.getMessage()),
                    syncStatus);
            throw e;
        } finally {
            // Runs on every exit path, including the early return for a destroyed proxy and
            // rethrown errors, so the end entry is written even when the status stays RUNNING.
            if (!syncStatus.isSimulate()) {
                this.userSyncAuditLogService.syncEnded(syncStatus, this.connectorService);
            }
            if (startStopLogger.isWarnEnabled()) {
                startStopLogger.warn(
                        "Ended sync for Connector {} ({}), status is {} with result {}, check Sync Status {} for details.",
                        connector.getName(),
                        connector.getUniqueId(),
                        syncStatus.getStatus(),
                        syncStatus.getSyncStatusResult(),
                        syncStatus.getId());
            }
        }
    }

    // Entry point for the external API. It always runs non-simulated, with no additional data and
    // no attribute overrides. The SyncSingleUserResult from the internal overload is returned as
    // the declared ExternalSyncSingleUserResult, so it must be a subtype of it.
    @Override
    public ExternalSyncSingleUserResult syncSingleUser(@Nonnull String connectorUID, @Nonnull String identifier)
            throws ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException,
                    ConnectorNotFoundException {
        if (externalApiLogger.isDebugEnabled()) {
            externalApiLogger.debug(
                    "Synchronizing user with identifier {} with connector {} via external api user sync service",
                    identifier,
                    connectorUID);
        }
        return syncSingleUser(identifier, null, null, connectorUID, false);
    }

    // Same as the full overload with no overriding primary attribute.
    @Override
    public SyncSingleUserResult syncSingleUser(
            @Nonnull String identifier,
            @Nullable MapStructuredData additionalData,
            @Nullable Map<String, Set<String>> attributesToOverride,
            @Nonnull String connectorUID,
            boolean simulate)
            throws ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        return syncSingleUser(identifier, additionalData, attributesToOverride, null, connectorUID, simulate);
    }

    // Failures come back as result objects rather than status updates. Only the exceptions from
    // the connector lookup reach the caller. The checks cover license, single-user support, then
    // directory existence, activity and writability. Unlike the full sync, the writability check
    // has no configuration override or exemption for read-only connectors.
    @Override
    public SyncSingleUserResult syncSingleUser(
            @Nonnull String identifier,
            @Nullable MapStructuredData additionalData,
            @Nullable Map<String, Set<String>> attributesToOverride,
            @Nullable String overridingPrimaryAttribute,
            @Nonnull String connectorUID,
            boolean simulate)
            throws ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        ConnectorAndValidationResult<?, ?> connectorAndValidationResult =
                connectorService.getConnectorByUniqueId(connectorUID);
        Connector<?> connector = connectorAndValidationResult.getConnector();
        ConnectorConfiguration configuration = connector.getConfiguration();
        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        if (!licenseStatus.isLicensed()) {
            return SyncSingleUserResult.createFailure(licenseStatus.getMessage());
        }
        if (!connector.isCanSyncSingleUser()) {
            return SyncSingleUserResult.createFailure("Single User Sync is not supported by this connector");
        }
        if (!this.directoryAdapter.exists(configuration.getDirectoryId())) {
            return SyncSingleUserResult.createFailure(
                    String.format("Directory %d does not exist", configuration.getDirectoryId()));
        }
        if (!this.directoryAdapter.isActive(configuration.getDirectoryId())) {
            return SyncSingleUserResult.createFailure(
                    String.format("Directory %d is inactive.", configuration.getDirectoryId()));
        }
        if (!this.directoryAdapter.isWritable(configuration.getDirectoryId())) {
            return SyncSingleUserResult.createFailure(
                    String.format("Directory %d is not writable", configuration.getDirectoryId()));
        }
        // Only logged; read-only mode does not block the update.
        if (logger.isInfoEnabled() && this.confluenceReadOnlyModeDetector.isReadOnlyMode()) {
            logger.info("Readonly mode is active, but we behave like an LDAP-directory and update the user.");
        }
        // Uses the validation result delivered with the lookup, not a fresh validate call as in
        // the full sync.
        if (connectorAndValidationResult.getValidationResult().isValid()) {
            try {
                // Any exception from the connector or from the event sender becomes a failure
                // result; the update event is sent only after the connector call has returned,
                // whatever the simulate flag.
                SyncSingleUserResult syncSingleUserResult = connector.syncSingleUser(
                        identifier, additionalData, attributesToOverride, overridingPrimaryAttribute, simulate);
                this.linchpinEventSender.sendUserUpdatedEvent(syncSingleUserResult.getAtlasUserResult(), connector);
                return syncSingleUserResult;
            } catch (Exception e) {
                return SyncSingleUserResult.createFailure(e);
            }
        } else {
            return SyncSingleUserResult.createFailure("Connector is invalid");
        }
    }

    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        return connectorService.getAvailableConnectorNamesAndUniqueIds();
    }

    @Override
    @Nullable
    public String getConnectorUIDforLegacyId(int connectorId) {
        return connectorService.getConnectorUIDforLegacyId(connectorId);
    }

    @Override
    public boolean isUserSyncInitialized() {
        return connectorService.isInitialized();
    }

    @Override
    public void initUserSync() {
        this.connectorService.initUserSyncConnectors();
    }

    // Builds a map holding "len", the number of connectors, and "connectors", a list with one flat
    // map of feature flags and settings per connector.
    @Override
    public Map<String, Object> getAnalyticsData(int consentLevel) {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> connectorData = new ArrayList<>();
        data.put("len", connectorService.getConnectors().size());

        for (ConnectorAndValidationResult<?, ?> connectorAndValidationResult : connectorService.getConnectors()) {
            Map<String, Object> currentData = new HashMap<>();
            Connector<?> connector = connectorAndValidationResult.getConnector();
            // The simple class name serves both as the reported type and as the key under which
            // the connector's own mapping templates are wrapped, so preset matching is done per
            // connector type.
            String type = connector.getClass().getSimpleName();
            currentData.put("type", type);
            TargetTypeMap targetTypeMap = connector.getAttributeMappingTemplates();
            AttributeMappingTemplateMap attributeMappingTemplateMap = new AttributeMappingTemplateMap();
            attributeMappingTemplateMap.put(type, targetTypeMap);
            Map<String, Object> attributes =
                    AttributeMappingUtils.getMatchingPresetsForAnalytics(
                            connector.getConfiguration().getAttributeTransformationConfigs(),
                            type,
                            attributeMappingTemplateMap);
            // Merges the nested preset matches into this connector's flat map under keys carrying
            // the "attributes" prefix.
            Utils.flattenAndIntegrateWithPrefix(currentData, "attributes", attributes);
            // Each uses* and is*SourceType flag is true when at least one attribute transformation
            // config has that feature or source type; with no configs, all of them are false.
            currentData.put(
                    "usesToLowerCaseTransformation",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(atc -> atc.getTransformations().isToLowerCase()));
            currentData.put(
                    "usesSplitTransformation",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(
                                    atc -> atc.getTransformations().getSplitAttribute().isEnabled()));
            currentData.put(
                    "usesAddConstantTransformation",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(atc -> atc.getTransformations().getAddConstant().isEnabled()));
            currentData.put(
                    "usesRegexAndReplacementTransformation",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(atc -> atc.getTransformations()
                                    .getRegexAndReplacement()
                                    .isEnabled()));
            currentData.put(
                    "isGroovySourceType",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(atc ->
                                    atc.getSource().getType().equals(Source.Type.GROOVY)));
            currentData.put(
                    "isFirstSourceType",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(atc ->
                                    atc.getSource().getType().equals(Source.Type.FIRST)));
            currentData.put(
                    "isFieldcombinerSourceType",
                    connector.getConfiguration().getAttributeTransformationConfigs().stream()
                            .anyMatch(
                                    atc -> atc.getSource()
                                            .getType()
                                            .equals(
                                                    Source.Type
                                                            .FIELD_COMBINER)));
            // True when the find-by attribute differs from the connector's default one.
            currentData.put(
                    "customFindByAttributeName",
                    !connector
                            .getConfiguration()
                            .getFindByAttributeName()
                            .equals(
                                    connector
                                            .getConfiguration()
                                            .getDefaultFindByAttributeName()));
            // Compares each entry to the literal string ".*"; the entries are not evaluated as
            // regular expressions.
            currentData.put(
                    "groupsToKeepContainWildcard",
                    connector.getConfiguration().getGroupsToKeep().stream().anyMatch(s -> s.equals(".*")));
            currentData.put("isScheduled", connector.getConfiguration().isScheduled());
            currentData.put("cleanupBehaviour", connector.getConfiguration().getCleanupBehaviour());
            currentData.put(
                    "isRemoveAllGroupAssignmentsOnCleanup",
                    connector.getConfiguration().isRemoveAllGroupAssignmentsOnCleanup());
            currentData.put(
                    "usesGroupsToAssignAlways",
                    !connector.getConfiguration().getGroupsToAssignAlways().isEmpty());

            // Only configurations that can fetch profile pictures get the isFetchProfilePicture
            // key; for other connectors the key is absent.
            if (connector.getConfiguration() instanceof ProfilePictureCapableConnectorConfiguration) {
                ProfilePictureCapableConnectorConfiguration conf =
                        (ProfilePictureCapableConnectorConfiguration)
                                connector.getConfiguration();
                currentData.put("isFetchProfilePicture", conf.isFetchProfilePicture());
            }

            // keepThisGroupsWithSpecificGroups is added only when there is no wildcard entry. For
            // example, groupsToKeep [".*", "staff"] gives wildcard true and no specific key, while
            // ["staff"] gives false and true.
            if (connector.getConfiguration().getGroupsToKeep().contains(".*")) {
                currentData.put("keepThisGroupsWithWildCard", true);
            } else {
                currentData.put("keepThisGroupsWithWildCard", false);
                currentData.put(
                        "keepThisGroupsWithSpecificGroups",
                        !connector.getConfiguration().getGroupsToKeep().isEmpty());
            }

            // The connector-group list and the legacy required-groups list are reported as
            // separate flags.
            currentData.put(
                    "usesRequiredGroups",
                    !connector.getConfiguration().getRequiredConnectorGroups().isEmpty());
            currentData.put(
                    "usesLegacyRequiredGroups",
                    !connector.getConfiguration().getRequiredGroups().isEmpty());

            connectorData.add(currentData);
        }

        data.put("connectors", connectorData);

        return data;
    }
}
