/*
 * Performs the periodic cleanup: each run deletes SAML authentication trackers and stored response
 * IDs older than the ages given by RunningConfiguration. The constructor registers this instance
 * with the SchedulerService under JOB_RUNNER_KEY, and destroy removes it. Jobs scheduled for that
 * key can therefore run only while this bean exists; CleanupJobScheduler creates those jobs.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupJobRunner implements JobRunner, DisposableBean {

    private final static Logger logger = LoggerFactory.getLogger(CleanupJobRunner.class);

    /**
     * The canonical class name is the key CleanupJobScheduler puts in its JobConfig, so renaming
     * or moving this class changes which runner scheduled jobs reach.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupJobRunner.class.getCanonicalName());

    private final RunningConfiguration pluginConfiguration;
    private final SAMLAuthenticationTrackerRepository<?> trackerRepository;
    private final ActiveObjectsResponseIdStore responseIdStore;
    private final SchedulerService schedulerService;

    @Autowired
    public CleanupJobRunner(RunningConfiguration pluginConfiguration,
                            SAMLAuthenticationTrackerRepository<?> trackerRepository,
                            ActiveObjectsResponseIdStore responseIdStore,
                            @ComponentImport SchedulerService schedulerService) {
        this.pluginConfiguration = pluginConfiguration;
        this.trackerRepository = trackerRepository;
        this.responseIdStore = responseIdStore;
        this.schedulerService = schedulerService;

        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        logger.info("Created and registered CleanupJobRunner");
    }

    @Override
    public void destroy() {
        logger.debug("Unregistering JobRunner {}", JOB_RUNNER_KEY);
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        // Cleanup for old SAMLAuthenticationTracker
        int trackerMaxAgeInSeconds = pluginConfiguration.getTrackerStorageHours() * 60 * 60;
        logger.debug("Starting AuthenticationTrackerRepository-cleanup, removing all trackers older than {} seconds", trackerMaxAgeInSeconds);
        // Hours become seconds in int arithmetic, so 24 hours gives 24 * 3600 = 86400 seconds. If
        // this cleanup throws, the response-id cleanup below does not run and the exception leaves
        // runJob.
        trackerRepository.cleanup(trackerMaxAgeInSeconds);

        // Cleanup for stored response ids
        logger.debug("Starting ResponseId-cleanup, removing all response Ids older than {} hours", pluginConfiguration.getResponseIdStorageIntervalInHours());
        // The long literals make this product long, so 24 hours gives 86,400,000 milliseconds.
        // Trackers take an age in seconds, while response IDs take one in milliseconds.
        long responseIdStorageTimeinMilliseconds = pluginConfiguration.getResponseIdStorageIntervalInHours() * 60L * 60L * 1000L;
        responseIdStore.cleanup(responseIdStorageTimeinMilliseconds);

        logger.debug("Cleanup task is done.");
        // Success is reported whenever both cleanups return without throwing.
        return JobRunnerResponse.success();
    }

}
