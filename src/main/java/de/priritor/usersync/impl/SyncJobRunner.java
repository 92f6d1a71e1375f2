/*
 * Scheduler job runner that starts a user sync for one connector. The constructor registers the
 * runner with the SchedulerService under a key made from the class's canonical name. runJob reads
 * the connector UID and an optional sync status id from the job parameters. It then hands both to
 * UserSyncService.sync and turns wrong parameters or any exception into a failed response.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("syncJobRunner")
public class SyncJobRunner implements JobRunner {
    private static final Logger logger = LoggerFactory.getLogger(SyncJobRunner.class);

    /**
     * Jobs scheduled with this key are dispatched to runJob.
     */
    static final JobRunnerKey JOB_RUNNER_KEY =
            JobRunnerKey.of(SyncJobRunner.class.getCanonicalName());

    private final UserSyncService userSyncService;
    private final SyncStatusRepository syncStatusRepository;

    @Inject
    public SyncJobRunner(
            UserSyncService userSyncService,
            SyncStatusRepository syncStatusRepository,
            @ComponentImport SchedulerService schedulerService) {
        this.userSyncService = userSyncService;
        this.syncStatusRepository = syncStatusRepository;
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        Map<String, Serializable> parameterMap = jobRunnerRequest.getJobConfig().getParameters();
        Serializable connectorIdSerializable = parameterMap.get("CONNECTOR_UID");
        // A missing UID and a UID of the wrong type produce different failure messages, and
        // neither starts a sync.
        if (connectorIdSerializable == null) {
            return JobRunnerResponse.failed("No Connector-UID found");
        }
        if (!(connectorIdSerializable instanceof String)) {
            return JobRunnerResponse.failed("Connector-UID " + connectorIdSerializable + " is no String");
        }
        String connectorUID = (String) connectorIdSerializable;
        int syncStatusId;
        Serializable syncStatusIdSerializable = parameterMap.get("SYNCSTATUS_ID");
        // Without a given status id (a run of the connector's schedule) a new status record, marked
        // as scheduled, is created for this run; a given one must be an Integer.
        if (syncStatusIdSerializable == null) {
            syncStatusId = syncStatusRepository.create(connectorUID, false, true).getId();
        } else {
            if (!(syncStatusIdSerializable instanceof Integer)) {
                // A supplied id of another type, for example a Long, fails the job without
                // creating a status record.
                return JobRunnerResponse.failed("SyncStatus-ID " + syncStatusIdSerializable + " is no Integer");
            }
            syncStatusId = (Integer) syncStatusIdSerializable;
        }

        try {
            userSyncService.sync(connectorUID, syncStatusId);
        } catch (Exception e) {
            logger.warn("Starting scheduled UserSync failed", e);
            return JobRunnerResponse.failed("Sync failed: " + e.getMessage());
        }
        return JobRunnerResponse.success();
    }
}
