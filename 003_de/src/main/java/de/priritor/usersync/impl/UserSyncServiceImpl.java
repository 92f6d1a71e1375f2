/*
 * Runs user synchronisation for a configured connector in one of two ways: by queuing a one-off
 * cluster job, or by running the sync directly against a stored status record. The queuing path
 * creates the status first and passes its id and the connector id to the scheduler as job
 * parameters. The direct path reloads both by id and applies guards in a fixed order: concurrent
 * sync, license, connector capability, then directory existence, activity and writability. Only
 * after all guards pass does it run the connector. Single-user sync repeats the license and
 * directory guards but reports failures as result objects, while the full sync records most
 * outcomes on the shared SyncStatus object.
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
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.licensechecker.LicenseChecker;
import de.priritor.licensechecker.LicenseStatus;
import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService({UserSyncService.class})
public class UserSyncServiceImpl implements UserSyncService {
  private static final Logger logger = LoggerFactory.getLogger(UserSyncServiceImpl.class);
  private final ConnectorService connectorService;
  private final SyncFunctionFactory syncFunctionFactory;
  private final SyncStatusRepository syncStatusRepository;
  private final DirectoryAdapter directoryAdapter;
  private final AtlasUserAdapter atlasUserAdapter;
  private final LicenseChecker licenseChecker;
  private final SchedulerService schedulerService;
  private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;

  // Only the scheduler is marked @ComponentImport, so it is obtained from the host application's
  // service registry; the other collaborators arrive through plain @Inject wiring.
  @Inject
  public UserSyncServiceImpl(
      final ConnectorService connectorService,
      final SyncStatusRepository syncStatusRepository,
      final SyncFunctionFactory syncFunctionFactory,
      final DirectoryAdapter directoryAdapter,
      final AtlasUserAdapter atlasUserAdapter,
      final LicenseChecker licenseChecker,
      final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector,
      @ComponentImport final SchedulerService schedulerService) {

    this.connectorService = connectorService;
    this.syncFunctionFactory = syncFunctionFactory;
    this.syncStatusRepository = syncStatusRepository;
    this.directoryAdapter = directoryAdapter;
    this.atlasUserAdapter = atlasUserAdapter;
    this.licenseChecker = licenseChecker;
    this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
    this.schedulerService = schedulerService;
  }

  // Returns at once with the freshly created status; the sync itself happens later, in whatever
  // job the runner key resolves to. If scheduling throws, the failure is only logged. The caller
  // still receives the status, which then lacks the "Scheduled with jobid" message.
  @Override
  public SyncStatus sync(final int connectorId) {
    // Immediately create sync status
    final SyncStatus syncStatus = syncStatusRepository.create(connectorId);

    // Schedule job for async sync
    Map<String, Serializable> parameters = new HashMap<>();
    // The ids are boxed to Integer, which satisfies the Serializable value type that job
    // parameters require; the job runner must read them back under these exact keys.
    parameters.put("CONNECTOR_ID", connectorId);
    parameters.put("SYNCSTATUS_ID", syncStatus.getId());

    // Schedule.runOnce(new Date()) makes the job due immediately, and RUN_ONCE_PER_CLUSTER lets
    // only one node of a cluster execute it.
    JobConfig jobConfig =
        JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
            .withSchedule(Schedule.runOnce(new Date()))
            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
            .withParameters(parameters);
    try {
      JobId jobId = schedulerService.scheduleJobWithGeneratedId(jobConfig);
      syncStatus.addMessage("Scheduled with jobid " + jobId.toString());
    } catch (SchedulerServiceException e) {
      logger.error("Scheduling job for immediate sync failed!", e);
    }

    // Return info
    return syncStatus;
  }

  // Performs the sync synchronously on the calling thread. A missing connector surfaces as the
  // declared checked exceptions, while an unknown status id becomes a plain RuntimeException. In
  // both cases nothing is written to any status.
  @Override
  public void sync(final int connectorId, final int syncStatusId)
      throws ConnectorNotFoundException, SyncAlreadyRunningException,
          ConnectorFactoryNotAvailableException, ConfigurationFailedException {

    // Load connector
    final Connector connector = connectorService.getConnector(connectorId);

    // Load status object
    final SyncStatus syncStatus =
        syncStatusRepository
            .get(syncStatusId)
            .orElseThrow(() -> new RuntimeException("SyncStatus " + syncStatusId + " was not found!"));

    // Check if sync is running
    if (syncStatusRepository.isRunning(connector.getId())) {
      // The supplied status is closed as DONE/FAILED before the exception is thrown, so the
      // history shows why this run never started.
      syncStatus.setStatus(SyncStatus.Status.DONE);
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.addMessage(
          "There is already a sync in progress. See sync history for more details or check our documentation for more information on how to solve this issue: https://docs.vendor.example/go/usersync/syncinprogress");
      throw new SyncAlreadyRunningException();
    }

    // An unlicensed run is closed as FAILED and the method returns normally, unlike the
    // concurrent-run case, which throws.
    LicenseStatus licenseStatus = licenseChecker.checkLicense();
    if (!licenseStatus.isLicensed()) {
      syncStatus.addMessage(licenseStatus.getMessage());
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
      return;
    }
    // Read-only mode is only noted on the status; it does not stop the sync.
    if (confluenceReadOnlyModeDetector.isReadOnlyMode()) {
      syncStatus.addMessage(
          "Read only mode is active, but we behave like LDAP-directories and sync.");
    }

    // The capability and directory branches below are tested in order, and only the first failing
    // one is reported. For example, a directory that is both inactive and unwritable yields only
    // "Directory N is inactive."
    final ConnectorConfiguration config = connector.getConfiguration();

    // Check directory state
    if (!connector.isCanSync()) {
      syncStatus.addMessage("This connector does not support synchronization");
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
    } else if (!directoryAdapter.exists(connector.getConfiguration().getDirectoryId())) {
      syncStatus.addMessage(String.format("Directory %d does not exist", config.getDirectoryId()));
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
    } else if (!directoryAdapter.isActive(config.getDirectoryId())) {
      syncStatus.addMessage(String.format("Directory %d is inactive.", config.getDirectoryId()));
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
    } else if (!directoryAdapter.isWritable(config.getDirectoryId()) && !connector.isReadOnly()) {
      // Reached only when the directory is unwritable and the connector is not read-only; a
      // read-only connector proceeds to the sync even with an unwritable directory.
      syncStatus.addMessage(String.format("Directory %d is not writable", config.getDirectoryId()));
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
    } else {

      // Instantiate sync function
      SyncFunction syncFunction = syncFunctionFactory.create(connector, syncStatus);

      // Nothing here marks the status DONE on a normal return, so completing a successful run is
      // left to the connector and the sync function it receives.
      try {
        // Execute sync
        connector.sync(syncFunction, syncStatus);
      } catch (SyncCanceledException e) {
        logger.debug("Sync successfully canceled during sync in connector", e);
        // Cancellation sets CANCELLED without touching the result. This catch must stay ahead of
        // the general Exception catch, which would otherwise absorb it.
        syncStatus.setStatus(SyncStatus.Status.CANCELLED);
      } catch (Exception e) {
        // The exception is recognised by a substring of its class name rather than by type. Any
        // exception whose class name contains that text takes this branch and leaves the status
        // untouched.
        if (e.getClass().getName().contains("ServiceProxyDestroyedException")) {
          logger.warn(
              "ServiceProxyDestroyedException during sync {} in connector {}, this usually happens"
                  + " if the Plugin is disabled or uninstalled while a sync is running.",
              syncStatusId,
              connectorId);
          logger.warn(
              "The sync-status will stay RUNNING, but this will change to DEAD when the Plugin is"
                  + " enabled again.");
          logger.warn("", e);
        } else {
          // Other exceptions are recorded as DONE/FAILED with their class and message and then
          // swallowed, so the caller sees a normal return.
          logger.error("Unexpected exception during sync {} in connector {}", syncStatusId, connectorId, e);
          syncStatus.addMessage(
              String.format(
                  "Unexpected Exception: %s: %s", e.getClass().getCanonicalName(), e.getMessage()));
          syncStatus.setResult(SyncStatus.Result.FAILED);
          syncStatus.setStatus(SyncStatus.Status.DONE);
        }
      } catch (Error e) {
        logger.error("Unexpected error during sync {} in connector {}", syncStatusId, connectorId, e);
        syncStatus.addMessage(
            String.format("Unexpected Error: %s: %s", e.getClass().getCanonicalName(), e.getMessage()));
        syncStatus.setResult(SyncStatus.Result.FAILED);
        syncStatus.setStatus(SyncStatus.Status.DONE);
        // Errors are recorded the same way but rethrown, so the status is updated before the error
        // propagates.
        throw e;
      }
    }
  }

  // Returns failures as AtlasUserResult values with OPERATION_FAILED rather than throwing; only
  // the connector lookup can throw.
  @Override
  public AtlasUserResult syncSingleUser(
      @Nonnull final String identifier,
      @Nullable final Map<String, Set<String>> attributesToOverride,
      final int id)
      throws ConfigurationFailedException,
          ConnectorFactoryNotAvailableException,
          ConnectorNotFoundException {

    Connector connector = connectorService.getConnector(id);
    ConnectorConfiguration configuration = connector.getConfiguration();
    // The reference is built before any check so that every failure result below is tied to the
    // requested identifier and the connector's directory.
    final AtlasUserReference reference =
        AtlasUserReference.create(
            "identifier", identifier, configuration.getDirectoryId());

    LicenseStatus licenseStatus = licenseChecker.checkLicense();
    if (!licenseStatus.isLicensed()) {
      return AtlasUserResult.builder(reference)
          .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
          .errorString(licenseStatus.getMessage())
          .build();
    }

    if (connector.isCanSyncSingleUser()) {
      if (!directoryAdapter.exists(configuration.getDirectoryId())) {
        return AtlasUserResult.builder(reference)
            .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
            .errorString(String.format("Directory %d does not exist", configuration.getDirectoryId()))
            .build();
      } else if (!directoryAdapter.isActive(configuration.getDirectoryId())) {
        return AtlasUserResult.builder(reference)
            .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
            .errorString(String.format("Directory %d is inactive.", configuration.getDirectoryId()))
            .build();
      } else if (!directoryAdapter.isWritable(configuration.getDirectoryId())) {
        // Unlike the full sync, writability is required here even when the connector is read-only.
        return AtlasUserResult.builder(reference)
            .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
            .errorString(String.format("Directory %d is not writable", configuration.getDirectoryId()))
            .build();
      } else {
        // The read-only check runs only when info logging is enabled and only produces a log line;
        // it never blocks the update.
        if (logger.isInfoEnabled()) {
          if (confluenceReadOnlyModeDetector.isReadOnlyMode()) {
            logger.info(
                "Readonly mode is active, but we behave like an LDAP-directory and update the user.");
          }
        }
        return connector.syncSingleUser(identifier, attributesToOverride, atlasUserAdapter);
      }
    } else {
      return AtlasUserResult.builder(reference)
          .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
          .errorString("Single User Sync is not supported by this connector.")
          .build();
    }
  }

  @Override
  public Map<String, Integer> getAvailableConnectorNamesAndIds() {
    return connectorService.getAvailableConnectorNamesAndIds();
  }
}
