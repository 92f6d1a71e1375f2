/*
 * Supplies the work for the periodic cleanup job: on construction it registers itself with the
 * Atlassian scheduler under JOB_RUNNER_KEY, and each run purges authentication trackers and stored
 * SAML response IDs older than their configured retention ages. CleanupJobScheduler creates the
 * schedule against the same key, and onStop removes the registration when the Spring context
 * destroys the bean.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.responseidstore.ActiveObjectsResponseIdStore;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobRunner implements JobRunner {

	private static final Logger logger = LoggerFactory.getLogger(CleanupJobRunner.class);
	/**
	 * Derived from the canonical class name, so moving or renaming this class changes the key that
	 * CleanupJobScheduler's JobConfig must match.
	 */
	public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupJobRunner.class.getCanonicalName());
	private final RunningConfiguration pluginConfiguration;
	private final SAMLAuthenticationTrackerRepository<?> trackerRepository;
	private final ActiveObjectsResponseIdStore responseIdStore;
	private final SchedulerService schedulerService;

	@Autowired
	public CleanupJobRunner(RunningConfiguration pluginConfiguration, SAMLAuthenticationTrackerRepository<?> trackerRepository,
							ActiveObjectsResponseIdStore responseIdStore, @ComponentImport SchedulerService schedulerService) {
		this.pluginConfiguration = pluginConfiguration;
		this.trackerRepository = trackerRepository;
		this.responseIdStore = responseIdStore;
		this.schedulerService = schedulerService;
		
		// Registering in the constructor makes the runner available as soon as the bean exists.
		schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
		logger.info("Created and registered CleanupJobRunner");
	}

	@PreDestroy
	public void onStop() {
		logger.debug("Unregistering JobRunner {}", JOB_RUNNER_KEY);
		// Removes only the runner registration; the schedule itself is removed by
		// CleanupJobScheduler.stopCleanupSchedule.
		schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
	}

	@Override
	public @Nullable JobRunnerResponse runJob(final JobRunnerRequest jobRunnerRequest) {
		// Hours become seconds in int arithmetic, e.g. 24 hours gives 24 * 3600 = 86400; the
		// product exceeds int range above about 596523 hours.
		final int trackerMaxAgeInSeconds = pluginConfiguration.getTrackerStorageHours() * 60 * 60;
		logger.debug("Starting AuthenticationTrackerRepository-cleanup, removing all trackers older than {} seconds", trackerMaxAgeInSeconds);
		trackerRepository.cleanup(trackerMaxAgeInSeconds);

		logger.debug("Starting ResponseId-cleanup, removing all response Ids older than {} hours", pluginConfiguration.getResponseIdStorageIntervalInHours());
		// The long cast comes before the multiplication, so 24 hours gives 86,400,000 ms, and
		// values above about 596 hours, which would exceed int range, still compute correctly. The
		// tracker cleanup takes seconds while this one takes milliseconds.
		final long responseIdStorageTimeinMilliseconds = (long) pluginConfiguration.getResponseIdStorageIntervalInHours() * 60 * 60 * 1000;
		responseIdStore.cleanup(responseIdStorageTimeinMilliseconds);

		logger.debug("Cleanup task is done.");

		// Reached only when both cleanups return normally. If the tracker cleanup throws, the
		// exception leaves runJob and the response-ID cleanup does not run.
		return JobRunnerResponse.success();
	}

}
