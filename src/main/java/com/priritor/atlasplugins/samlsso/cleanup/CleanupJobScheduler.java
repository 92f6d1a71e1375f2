/*
 * Keeps the cleanup job's schedule in line with the plugin configuration. The constructor
 * subscribes to RunningConfiguration and removes jobs still scheduled under another runner key.
 * After that, each configurationUpdated call schedules the job under one fixed JobId, and
 * configurationCleared unschedules it. In this class, scheduling happens only through
 * configurationUpdated. CleanupJobRunner executes the job, which reaches it through
 * JOB_RUNNER_KEY.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 Schedule the cleanup job on plugin start and when configuration is updated.
 */
@Component
public class CleanupJobScheduler implements PluginConfigurationListener, DisposableBean {

    private final static Logger logger = LoggerFactory.getLogger(CleanupJobScheduler.class);

    /**
     * Used only to pick the jitter of the first run.
     */
    private final static Random RANDOM = new SecureRandom();
    private final static int MIN_DELAY = 15 * 1000; // in millis
    private final static int MAX_JITTER = 10 * 1000; // in millis

    private final SchedulerService schedulerService;
    private final RunningConfiguration pluginConfiguration;

    /**
     * A fixed id lets later schedule calls address the same job and lets stopCleanupSchedule find
     * it.
     */
    private final JobId jobId = JobId.of("com.atlassian.atlasplugins.samlsso.cleanup.cleanupjob");

    @Autowired
    public CleanupJobScheduler( @ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
        this.schedulerService = schedulerService;
        this.pluginConfiguration = pluginConfiguration;

        // PluginConfiguration listener
        pluginConfiguration.addListener(this);
        stopOldScheduledJobs();
    }
    
    @Override
    public void destroy() {
        logger.debug("Removing listener from PluginConfiguration");
        pluginConfiguration.removeListener(this);
    }
    
    /** Schedule the cleanup series with some jitter
     */
    public void scheduleCleanup() {
        // nextInt(MAX_JITTER) returns 0 to 9999, so the first run falls 15,000 to 24,999 ms after
        // now.
        int jitter = RANDOM.nextInt(MAX_JITTER);
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        // Minutes become milliseconds in int arithmetic, so 60 minutes gives 3,600,000 ms.
        int intervalInMillis = pluginConfiguration.getTrackerCleanupIntervalInMinutes() * 60 * 1000;
        // RUN_ONCE_PER_CLUSTER asks the scheduler to run each interval on one node of a cluster
        // rather than on every node.
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(CleanupJobRunner.JOB_RUNNER_KEY)
                .withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);

        try {
            logger.info("Scheduling Cleanup Job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged, so the configuration update that triggered it
            // still completes.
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

    /**
     * stop scheduled jobs of compatibility plugin
     */
    public void stopOldScheduledJobs(){
        try {
            // Each job found under the runner key named here is unscheduled by its own JobId.
            final List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(
                    JobRunnerKey.of("CompatibilityPluginScheduler.JobRunnerKey.com.resolution.atlasplugins.samlsso.cleanup.CleanupJobHandler"));
            if(oldJobs.isEmpty()){
                logger.info("No old cleanup jobs found");
            }else{
                oldJobs.forEach(jobDetails -> {
                    schedulerService.unscheduleJob(jobDetails.getJobId());
                    logger.debug("Unscheduled old cleanup job {}", jobDetails.getJobId());
                });
            }
        }catch(Exception e){
            // Any exception is caught and logged, so a failure here never aborts the constructor.
            logger.warn("Unscheduling old cleanup jobs failed", e);
        }
    }
}
