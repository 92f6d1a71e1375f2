/*
 * Runs user synchronization for configured connectors, both as full syncs through the scheduler
 * and as direct single-user syncs. A full sync happens in two steps: the one-argument sync creates
 * a SyncStatus record, checks that the connector is valid and schedules a one-off cluster job
 * carrying the connector UID and status id; the two-argument sync takes those same two values,
 * reloads both and does the work. Before a full or single-user sync runs, the license is checked,
 * then whether the target directory exists, is active and is writable, then whether the connector
 * is valid. The single-user overloads all funnel into the five-argument version, which turns most
 * failures into a result object instead of throwing. The remaining methods hand connector listing
 * and initialization to ConnectorService and build per-connector analytics maps.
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
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService({UserSyncService.class, ExternalUserSyncService.class})
public class UserSyncServiceImpl implements UserSyncService, ExternalUserSyncService {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncServiceImpl.class);
    // Separate logger category so calls through the external API can be logged at their own level,
    // apart from the class logger.
    private static final Logger externalApiLogger = LoggerFactory.getLogger("de.priritor.usersync.external.api");

    private final ConnectorService connectorService;
    private final SyncFunctionFactory syncFunctionFactory;
    private final SyncStatusRepository syncStatusRepository;
    private final DirectoryAdapter directoryAdapter;
    private final LicenseChecker licenseChecker;
    private final SchedulerService schedulerService;
    private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;
    private final LinchpinEventSender linchpinEventSender;

    @Inject
    public UserSyncServiceImpl(ConnectorService connectorService, SyncStatusRepository syncStatusRepository,
                               SyncFunctionFactory syncFunctionFactory, DirectoryAdapter directoryAdapter,
                               LicenseChecker licenseChecker, ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector,
                               @ComponentImport SchedulerService schedulerService, LinchpinEventSender linchpinEventSender) {
        this.connectorService = connectorService;
        this.syncFunctionFactory = syncFunctionFactory;
        this.syncStatusRepository = syncStatusRepository;
        this.directoryAdapter = directoryAdapter;
        this.licenseChecker = licenseChecker;
        this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
        this.schedulerService = schedulerService;
        this.linchpinEventSender = linchpinEventSender;
    }

    @Override
    public SyncStatus sync(String connectorUID) {
        // The status record is created before anything else, so a connector that fails to load or
        // a job that cannot be scheduled is still recorded and handed back to the caller.
        SyncStatus syncStatus = this.syncStatusRepository.create(connectorUID);
        try {
            // Any exception from the lookup, including a missing connector, lands in the generic
            // catch below and fails the status instead of propagating.
            ConnectorAndValidationResult<?, ?> connectorAndValidationResult = this.connectorService.getConnectorByUniqueId(connectorUID);
            if (!connectorAndValidationResult.getValidationResult().isValid()) {
                syncStatus.facade().fail("Connector is not valid, cannot start sync", logger);
                return syncStatus;
            }
        } catch (Exception e) {
            syncStatus.facade().fail("Loading connector failed", e, logger);
            return syncStatus;
        }
        // These two keys are the only data the job gets; the scheduler requires Serializable
        // values, which is why a String UID and the status id are passed rather than the connector
        // or status objects.
        Map<String, Serializable> parameters = new HashMap<>();
        parameters.put("CONNECTOR_UID", connectorUID);
        parameters.put("SYNCSTATUS_ID", syncStatus.getId());
        // runOnce with the current date asks for an immediate run, and RUN_ONCE_PER_CLUSTER has
        // only one cluster node execute it.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
                                       .withSchedule(Schedule.runOnce(new Date()))
                                       .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                                       .withParameters(parameters);
        try {
            // On success the status stays open with only the job id noted; finishing it is left to
            // the job-side sync. On scheduler failure the status is failed but still returned
            // normally.
            JobId jobId = schedulerService.scheduleJobWithGeneratedId(jobConfig);
            syncStatus.addMessage("Scheduled with jobid " + jobId);
        } catch (SchedulerServiceException e) {
            syncStatus.facade().fail("Scheduling job for immediate sync failed!", e, logger);
        }
        return syncStatus;
    }

    @Override
    public void sync(String connectorUID, int syncStatusId) throws SyncAlreadyRunningException {
        // Inside Job Runner. Do actual work here.
        SyncStatus syncStatus = syncStatusRepository.get(syncStatusId)
                                                    .orElseThrow(() -> new RuntimeException("SyncStatus " + syncStatusId + " was not found!"));
        Connector<?> connector;
        try {
            // Failure to load the connector fails the status and returns quietly, without throwing
            // to the job.
            connector = connectorService.getConnectorByUniqueId(connectorUID).getConnector();
        } catch (Exception e) {
            syncStatus.facade().fail(e, logger);
            return;
        }
        // The running check is keyed by the connector's own unique id; a conflict marks this
        // status DONE/FAILED and also throws, so the caller sees the conflict as well as the
        // history.
        if (this.syncStatusRepository.isRunning(connector.getUniqueId())) {
            syncStatus.setStatus(Task.Status.DONE);
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.addMessage("There is already a sync in progress. Check history for more details.");
            throw new SyncAlreadyRunningException();
        }
        //Sync.
        LicenseStatus licenseStatus = this.licenseChecker.checkLicense();
        if (licenseStatus.isLicensed()) {
            //Cleanup old connector Results
            this.syncStatusRepository.cleanup(connectorUID,
                                              connector.getConfiguration().getResultsToKeep());
            this.syncStatusRepository.cleanupLegacy(604800L);//Remove Legacyresults older than a week.
            if (this.confluenceReadOnlyModeDetector.isReadOnlyMode()) {
                // Read-only mode only adds a note to the status; the sync still proceeds.
                syncStatus.addMessage("Read only mode is active, but we behave like LDAP-directories and sync.");
            }
            ConnectorConfiguration config = connector.getConfiguration();
            // The directory checks run in a fixed order (exists, active, writable) and only the
            // first one that fails is reported, each ending the status as DONE/FAILED.
            if (connector.isCanSync()) {
                if (!this.directoryAdapter.exists(connector.getConfiguration()
                                                           .getDirectoryId())) {
                    syncStatus.addMessage(String.format("Directory %d does not exist",
                                                        config.getDirectoryId()));
                    syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                    syncStatus.setStatus(Task.Status.DONE);
                } else if (!this.directoryAdapter.isActive(config.getDirectoryId())) {
                    syncStatus.addMessage(String.format("Directory %d is inactive.",
                                                        config.getDirectoryId()));
                    syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                    syncStatus.setStatus(Task.Status.DONE);
                } else if (!config.isOverrideReadOnlyDirectoryCheck()
                        && !this.directoryAdapter.isWritable(config.getDirectoryId())
                        && !connector.isReadOnly()) {
                    syncStatus.addMessage(String.format("Directory %d is not writable",
                                                        config.getDirectoryId()));
                    syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                    syncStatus.setStatus(Task.Status.DONE);
                } else {
                    // The sync function is bound to this status so the connector's progress lands
                    // in the same record the caller holds.
                    SyncFunction syncFunction = this.syncFunctionFactory.create(connector,
                                                                                syncStatus);
                    try {
                        // Validation is repeated here at run time, separately from the check done
                        // when the job was scheduled.
                        if (this.connectorService.validate(connector).isValid()) {
                            connector.sync(syncFunction, syncStatus);
                        } else {
                            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                            syncStatus.addMessage("Connector is not valid or unconfigured, cannot start sync");
                            syncStatus.setStatus(Task.Status.DONE);
                        }
                    } catch (SyncCanceledException e) {
                        logger.debug(e.getMessage(), e);
                        // A cancellation takes its final task status from the exception instead of
                        // forcing DONE, and no result is set on this path.
                        syncStatus.setStatus(e.getStatus());
                    } catch (Exception e) {
                        // matched by name, the exception class is not available here
                        if (e.getClass().getName().contains("ServiceProxyDestroyedException")) {
                            logger.warn("ServiceProxyDestroyedException during sync {} in connector {}, this usually happens if the Plugin is disabled or uninstalled while a sync is running.",
                                        syncStatusId,
                                        connectorUID);
                            logger.warn("The sync-status will stay RUNNING, but this will change to DEAD when the Plugin is enabled again.");
                            logger.warn("", e);
                        } else {
                            logger.error("Unexpected exception during sync {} in connector {}",
                                         syncStatusId,
                                         connectorUID,
                                         e);
                            // Other exceptions are recorded with class name and message, e.g.
                            // "Unexpected Exception: java.lang.IllegalStateException: ...", and
                            // end the status as DONE/FAILED.
                            syncStatus.addMessage(String.format("Unexpected Exception: %s: %s",
                                                                e.getClass()
                                                                 .getCanonicalName(),
                                                                e.getMessage()));
                            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                            syncStatus.setStatus(Task.Status.DONE);
                        }
                    } catch (Error e) {
                        // Errors are recorded on the status exactly like exceptions, then rethrown
                        // so the scheduler and JVM still see them.
                        logger.error("Unexpected error during sync {} in connector {}",
                                     syncStatusId,
                                     connectorUID,
                                     e);
                        syncStatus.addMessage(String.format("Unexpected Error: %s: %s",
                                                            e.getClass()
                                                             .getCanonicalName(),
                                                            e.getMessage()));
                        syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                        syncStatus.setStatus(Task.Status.DONE);
                        throw e;
                    }
                }
            } else {
                syncStatus.addMessage("This connector does not support synchronization");
                syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
                syncStatus.setStatus(Task.Status.DONE);
            }
        } else {
            // When unlicensed, the license checker's own message becomes the reason on the status.
            syncStatus.addMessage(licenseStatus.getMessage());
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.setStatus(Task.Status.DONE);
        }
    }

    // External API variant: no extra data, no overrides.
    @Override
    public ExternalSyncSingleUserResult syncSingleUser(@Nonnull String connectorUID, @Nonnull String identifier)
            throws ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        // Guarded so the message is only built when debug logging for the external category is on.
        if (externalApiLogger.isDebugEnabled()) {
            externalApiLogger.debug(
                    "Synchronizing user with identifier {} with connector {} via external api user sync service",
                    identifier,
                    connectorUID);
        }
        return syncSingleUser(identifier, null, null, connectorUID);
    }

    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier,
                                               @Nullable MapStructuredData additionalData,
                                               @Nullable Map<String, Set<String>> attributesToOverride,
                                               @Nonnull String connectorUID) throws ConfigurationFailedException,
                                                                                    ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        // Delegates with no overriding primary attribute, leaving the connector to use its
        // configured one.
        return syncSingleUser(identifier, additionalData, attributesToOverride, null, connectorUID);
    }

    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull String identifier,
                                               @Nullable MapStructuredData additionalData,
                                               @Nullable Map<String, Set<String>> attributesToOverride,
                                               @Nullable String overridingPrimaryAttribute,
                                               @Nonnull String connectorUID) throws ConfigurationFailedException,
                                                                                    ConnectorFactoryNotAvailableException, ConnectorNotFoundException {
        // Lookup failures propagate as the declared checked exceptions; only exceptions thrown by
        // the connector's sync further down are turned into failure results. Because the connector
        // is loaded before the license check, an unknown UID throws even when unlicensed.
        ConnectorAndValidationResult<?, ?> connectorAndValidationResult = this.connectorService.getConnectorByUniqueId(connectorUID);
        Connector<?> connector = connectorAndValidationResult.getConnector();
        ConnectorConfiguration configuration = connector.getConfiguration();
        LicenseStatus licenseStatus = this.licenseChecker.checkLicense();
        if (!licenseStatus.isLicensed()) {
            return SyncSingleUserResult.createFailure(licenseStatus.getMessage());
        }
        // Single-user sync is a separate capability flag from full sync, checked independently of
        // isCanSync.
        if (connector.isCanSyncSingleUser()) {
            if (!this.directoryAdapter.exists(configuration.getDirectoryId())) {
                return SyncSingleUserResult.createFailure(String.format("Directory %d does not exist",
                                                                        configuration.getDirectoryId()));
            } else if (!this.directoryAdapter.isActive(configuration.getDirectoryId())) {
                return SyncSingleUserResult.createFailure(String.format("Directory %d is inactive.",
                                                                        configuration.getDirectoryId()));
            } else if (!this.directoryAdapter.isWritable(configuration.getDirectoryId())) {
                return SyncSingleUserResult.createFailure(String.format("Directory %d is not writable",
                                                                        configuration.getDirectoryId()));
            } else {
                // The info-level check comes first, so the read-only detector is only consulted
                // when the message would actually be logged.
                if (logger.isInfoEnabled() && this.confluenceReadOnlyModeDetector.isReadOnlyMode()) {
                    logger.info("Readonly mode is active, but we behave like an LDAP-directory and update the user.");
                }
                // Uses the validation result returned with the lookup instead of validating again.
                if (!connectorAndValidationResult.getValidationResult().isValid()) {
                    return SyncSingleUserResult.createFailure("Connector is invalid");
                }
                try {
                    SyncSingleUserResult syncSingleUserResult = connector.syncSingleUser(identifier,
                                                                                         additionalData,
                                                                                         attributesToOverride,
                                                                                         overridingPrimaryAttribute);
                    // The update event is sent only after the connector returns; an exception from
                    // the sender is caught below too and turns the whole call into a failure
                    // result.
                    this.linchpinEventSender.sendUserUpdatedEvent(syncSingleUserResult.getUpdateUserResult(), connector);
                    return syncSingleUserResult;
                } catch (Exception e) {
                    return SyncSingleUserResult.createFailure(e);
                }
            }
        } else {
            return SyncSingleUserResult.createFailure("Single User Sync is not supported by this connector");
        }
    }

    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        return this.connectorService.getAvailableConnectorNamesAndUniqueIds();
    }

    @Override
    @Nullable
    public String getConnectorUIDforLegacyId(int connectorId) {
        // Maps a numeric legacy connector id to the current unique id; null when the service finds
        // none.
        return this.connectorService.getConnectorUIDforLegacyId(connectorId);
    }

    @Override
    public boolean isUserSyncInitialized() {
        return this.connectorService.isInitialized();
    }

    @Override
    public void initUserSync() {
        this.connectorService.initUserSyncConnectors();
    }

    @Override
    public Map<String, Object> getAnalyticsData(int consentLevel) {

        // Result shape: "len" holds the connector count and "connectors" a list with one flat map
        // per connector.
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> connectorData = new ArrayList<>();
        data.put("len", this.connectorService.getConnectors()
                               .size());
        for (ConnectorAndValidationResult<?, ?> connectorAndValidationResult : this.connectorService.getConnectors()) {
            Map<String, Object> currentData = new HashMap<>();

            Connector<?> connector = connectorAndValidationResult.getConnector();
            // The simple class name serves both as the reported type and as the key under which
            // this connector's mapping templates are looked up.
            String type = connector.getClass()
                                   .getSimpleName();
            currentData.put("type", type);
            TargetTypeMap targetTypeMap = connector.getAttributeMappingTemplates();
            // The connector's templates are wrapped in a one-entry map keyed by type so the preset
            // matcher can compare the configured attribute transformations against them.
            AttributeMappingTemplateMap attributeMappingTemplateMap = new AttributeMappingTemplateMap();
            attributeMappingTemplateMap.put(type, targetTypeMap);
            Map<String, Object> attributes = AttributeMappingUtils.getMatchingPresetsForAnalytics(connector.getConfiguration()
                                                                                                           .getAttributeTransformationConfigs(),
                                                                                                  type,
                                                                                                  attributeMappingTemplateMap);
            // The matched presets are merged into the connector's flat map under the "attributes"
            // prefix instead of being nested.
            Utils.flattenAndIntegrateWithPrefix(currentData, "attributes", attributes);
            // True when the configured find-by attribute differs from the connector's default one.
            currentData.put("customFindByAttributeName",
                            !connector.getConfiguration()
                                      .getFindByAttributeName()
                                      .equals(connector.getConfiguration()
                                                       .getDefaultFindByAttributeName()));
            // A plain string comparison: only an entry that is exactly ".*" counts, so "^.*$" or
            // "group.*" give false.
            currentData.put("groupsToKeepContainWildcard",
                            connector.getConfiguration()
                                     .getGroupsToKeep()
                                     .stream()
                                     .anyMatch(s -> s.equals(".*")));

            currentData.put("isScheduled", connector.getConfiguration()
                                                    .isScheduled());
            currentData.put("cleanupBehaviour", connector.getConfiguration()
                                                         .getCleanupBehaviour());
            currentData.put("isRemoveAllGroupAssignmentsOnCleanup",
                            connector.getConfiguration()
                                       .isRemoveAllGroupAssignmentsOnCleanup());
            // The profile picture flag only exists on profile-picture-capable configurations; for
            // the others the key is absent from the map.
            if (connector.getConfiguration() instanceof ProfilePictureCapableConnectorConfiguration) {
                ProfilePictureCapableConnectorConfiguration conf = (ProfilePictureCapableConnectorConfiguration) connector.getConfiguration();
                currentData.put("isFetchProfilePicture", conf.isFetchProfilePicture());
            }
            connectorData.add(currentData);

        }
        data.put("connectors", connectorData);
        return data;
    }

}
