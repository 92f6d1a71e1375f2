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

import de.priritor.usersync.api.SyncStatusRepository;

import java.util.Date;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Job which removes old SyncStatus records.
 */
@Named
public class CleanupSyncStatusJobRunner implements JobRunner {

    private static final Logger logger = LoggerFactory.getLogger(CleanupSyncStatusJobRunner.class);

    private static final int MAX_DAYS = 7;
    /**
     * The age is given in seconds, not milliseconds: 7 * 86400 = 604800.
     */
    private static final long MAX_AGE = MAX_DAYS * 24L * 60L * 60L;
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupSyncStatusJobRunner.class.getCanonicalName());
    private final SyncStatusRepository syncStatusRepository;

    /**
     * Delay and jitter are milliseconds, so the first run falls 15 to just under 25 seconds after
     * construction.
     */
    private static final int MIN_DELAY = 15 * 1000;
    private static final int MAX_JITTER = 10 * 1000;
    /**
     * 86400000 ms, which is one day; 24 * 60 * 60 * 1000 still fits in an int before widening.
     */
    private static final long INTERVAL_IN_MILLIS = 24 * 60 * 60 * 1000;

    private static final JobId JOB_ID = JobId.of("de.priritor.usersync.CleanupSyncStatus");

    /**
     * Registers this job runner and schedules the daily cleanup job.
     *
     * @param syncStatusRepository provided through Spring dependency injection
     * @param schedulerService provided via an OSGi service reference
     */
    @Inject
    public CleanupSyncStatusJobRunner(SyncStatusRepository syncStatusRepository, @ComponentImport SchedulerService schedulerService) {

        this.syncStatusRepository = syncStatusRepository;

        // Register the job runner
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);

        // The first run happens after a minimum delay plus a random jitter
        int jitter = new Random().nextInt(MAX_JITTER);
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        // Schedule the job
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withSchedule(Schedule.forInterval(INTERVAL_IN_MILLIS, firstRun))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        try {
            logger.info("Scheduling Sync Status Cleanup Job {} with the interval {}, first run is {} ", JOB_ID, INTERVAL_IN_MILLIS, firstRun);
            // Scheduling under the fixed JOB_ID replaces any earlier schedule instead of adding a
            // second job.
            schedulerService.scheduleJob(JOB_ID, jobConfig);
        } catch (SchedulerServiceException e) {
            // A failure is only logged; the runner stays registered but no cleanup runs until the
            // next construction.
            logger.error("Scheduling Sync Status Cleanup job failed!", e);
        }
    }

    /**
     * Run the job deleting SyncStatus records exceeding a defined age.
     *
     * @param request required by the API, not used.
     * @return a JobRunnerResponse  as  required by the API.
     */
    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        logger.info("Starting cleanup, removing SyncStatus older than {} days", MAX_DAYS);
        // Both repository calls get MAX_AGE in seconds.
        int count = syncStatusRepository.cleanup(MAX_AGE);
        logger.info("Deleted {} SyncStatus", count);

        int countLegacy = syncStatusRepository.cleanupLegacy(MAX_AGE);
        logger.info("Deleted {} Legacy SyncStatus", countLegacy);

        // The legacy count appears in the message only when legacy rows were deleted.
        if (countLegacy > 0)
            return JobRunnerResponse.success("Deleted " + count + " SyncStatus and " + countLegacy + " LegacySyncStatus");

        return JobRunnerResponse.success("Deleted " + count + " SyncStatus");
    }
}
