/*
 * Keeps the cluster-wide cleanup job in step with the plugin configuration. It subscribes to
 * RunningConfiguration on construction. Each configuration update schedules the job under one
 * fixed JobId, using the current tracker cleanup interval and a randomized first run. Clearing the
 * configuration unschedules that job. At startup it also removes jobs left under a legacy runner
 * key, and the work itself runs in CleanupJobRunner, matched through JOB_RUNNER_KEY.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobScheduler implements PluginConfigurationListener {

	private static final Logger logger = LoggerFactory.getLogger(CleanupJobScheduler.class);
	/**
	 * Used only to pick the first-run jitter.
	 */
	private static final Random RANDOM = new SecureRandom();
	/**
	 * The first run lands MIN_DELAY plus nextInt(MAX_JITTER) ms after scheduling, which is 15,000
	 * to 24,999 ms, so first runs are spread out rather than fixed.
	 */
	private static final int MIN_DELAY = 15_000; // 15s
	private static final int MAX_JITTER = 10_000; // max additional 10s
	private final SchedulerService schedulerService;
	private final RunningConfiguration pluginConfiguration;
	/**
	 * Every scheduleCleanup and stopCleanupSchedule call acts on this single job id.
	 */
	private final JobId jobId = JobId.of("com.atlassian.atlasplugins.samlsso.cleanup.cleanupjob");

	@Autowired
	public CleanupJobScheduler(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
		this.schedulerService = schedulerService;
		this.pluginConfiguration = pluginConfiguration;

		// The constructor schedules nothing itself; the job exists only after a
		// configurationUpdated callback calls scheduleCleanup.
		pluginConfiguration.addListener(this);

		stopOldScheduledJobs();
	}

	@PreDestroy
	public void onStop() {
		logger.debug("Removing listener from PluginConfiguration");
		pluginConfiguration.removeListener(this);
	}

	public void scheduleCleanup() {
		final int jitter = RANDOM.nextInt(MAX_JITTER);
		final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
		// Minutes become milliseconds in int arithmetic, e.g. 60 minutes gives 3,600,000 ms; above
		// 35,791 minutes the product exceeds int range.
		final int intervalInMillis = pluginConfiguration.getTrackerCleanupIntervalInMinutes() * 60 * 1000;
		// RUN_ONCE_PER_CLUSTER has one node execute each interval instead of every node in the
		// cluster.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY).withSchedule(Schedule.forInterval(intervalInMillis, firstRun)).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

		try {
			logger.info("Scheduling Cleanup Job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
			schedulerService.scheduleJob(jobId, jobConfig);
		} catch (SchedulerServiceException e) {
			// The failure is logged and not rethrown, so configurationUpdated callers never see
			// it.
			logger.error("Scheduling cleanup job failed!", e);
		}
	}

	public void stopCleanupSchedule() {
		logger.info("Unscheduling Cleanup Job {}", jobId);
		schedulerService.unscheduleJob(jobId);
	}

	@Override
	public void configurationUpdated() {
		scheduleCleanup();
	}

	@Override
	public void configurationCleared() {
		stopCleanupSchedule();
	}

	/** Unschedules cleanup jobs registered under the old job runner key. */
	public void stopOldScheduledJobs() {
		try {
			// Jobs found under this legacy key string are unscheduled, not migrated; the current
			// job is created only by scheduleCleanup.
			final List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(JobRunnerKey.of("CompatibilityPluginScheduler.JobRunnerKey.com.resolution.atlasplugins.samlsso.cleanup.CleanupJobHandler"));
			if (oldJobs.isEmpty()) {
				logger.info("No old cleanup jobs found");
			} else {
				oldJobs.forEach(jobDetails -> {
					schedulerService.unscheduleJob(jobDetails.getJobId());
					logger.debug("Unscheduled old cleanup job {}", jobDetails.getJobId());
				});
			}
		} catch (Exception e) {
			logger.warn("Unscheduling old cleanup jobs failed", e);
		}
	}

}
