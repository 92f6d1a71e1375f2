/*
 * Schedules a cluster-wide job that runs every 60 seconds and marks syncs as DEAD when their
 * owning cluster node is no longer active. The constructor registers this object as the job runner
 * under its class-name key and then schedules the job; destroy unschedules it when the container
 * disposes of the bean. Each run checks the node of every running or new sync from the repository
 * against the set of active node ids.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Periodic job, run once per cluster, that marks running syncs as DEAD when their cluster node is no longer active.
 *
 * TODO : Make 60000 configurable
 * TODO : Add cluster UNKNOWN and cluster DEAD detection in addition to on-lockup processing
 *
 */
@Named("syncStatusCheck")
public class SyncStatusCheck implements JobRunner, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(SyncStatusCheck.class);
    // TODO : Change Job Name / Key?
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SyncStatusCheck.class.getCanonicalName());
    /**
     * The id is a constant, so scheduling or unscheduling from any node addresses the same job.
     */
    private final JobId jobId = JobId.of("de.priritor.usersync.impl.SyncStatusCheck");
    /**
     * Used only to spread out the time of the first run.
     */
    private static final Random RANDOM = new SecureRandom();
    private final SyncStatusRepository syncStatusRepository;
    private final ClusterNodeInformation clusterNodeInformation;
    private final SchedulerService schedulerService;

    @Inject
    public SyncStatusCheck(final SyncStatusRepository syncStatusRepository,
                           final ClusterNodeInformation clusterNodeInformation,
                           @ComponentImport final SchedulerService schedulerService) {
        this.syncStatusRepository = syncStatusRepository;
        this.clusterNodeInformation = clusterNodeInformation;
        this.schedulerService = schedulerService;

        // The runner is registered before the job is scheduled, so the scheduler can find a runner
        // for the key when the job first fires.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);   // TODO : Better as an event listener
        scheduleSyncStatusCheck();
    }

    public void scheduleSyncStatusCheck() {
        // The first run is 15000 ms plus 0 to 9999 ms from now, so it falls between 15 and just
        // under 25 seconds after construction.
        final Date firstRun = new Date(System.currentTimeMillis() + 15000 + RANDOM.nextInt(10000));
        final int intervalInMillis = 60000;

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        try {
            logger.info("Scheduling SyncStatus check Job {} with the interval {}, first run is {} ",
                    jobId, intervalInMillis, firstRun);
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged; the constructor still completes normally.
            logger.error("Scheduling SyncStatus check job failed!", e);
        }
    }

    @Override
    public void destroy() {
        logger.debug("Unscheduling job {}", jobId);
        schedulerService.unscheduleJob(jobId);
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        checkForRunningSyncs();
        // Success is reported whenever the check returns normally; an exception thrown by the
        // check propagates out of runJob instead.
        return JobRunnerResponse.success();
    }

    /**
     * Checks all "running" syncs and sets them to {@link de.priritor.commons.task.api.Task.Status#DEAD} if their
     * cluster node is not active.
     */
    public void checkForRunningSyncs() {
        logger.debug("Checking SyncStatus...");
        // Get currently active nodes
        final Set<String> activeNodes = clusterNodeInformation.getActiveNodeIds();
        // The repository also returns NEW syncs, so one queued for a node that has gone away is
        // marked DEAD as well.
        final List<SyncStatus> runningSyncs = syncStatusRepository.getRunningOrNew();

        if (runningSyncs.isEmpty()) {
            logger.debug("No running syncs, done here.");
            return;
        }

        // Check if the node for the running syncs does not exist. If a running sync is on an inactive node, it's dead.
        for (SyncStatus runningSync : runningSyncs) {
            final String clusterNode = runningSync.getClusterNode();
            // A sync whose node id is missing from the active set is treated as dead.
            if (!activeNodes.contains(clusterNode)) {
                final String message = "Sync " + runningSync.getId() + " should run on cluster node " + clusterNode +
                        ", but this node is not active. Setting it to DEAD";
                // cancel is called before the status is set, so DEAD is the last status this loop
                // writes, followed by a message explaining why.
                runningSync.cancel();
                runningSync.setStatus(Task.Status.DEAD);
                runningSync.addMessage(message);

                logger.warn(message);
            } else {
                // The guard skips the getId and getStatus calls, which may read storage, when
                // debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Cluster Node {} running sync {} with status {} is active.",
                            clusterNode, runningSync.getId(), runningSync.getStatus());
                }
            }
        }

        logger.debug("SyncStatus check done.");
    }
}
