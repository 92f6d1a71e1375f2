/*
 * Keeps a single cluster-wide interval job for the metadata reload runner in line with the
 * configured interval. The instance registers itself as a configuration listener at construction
 * and removes itself on destroy. On each configuration update it compares the configured interval
 * with the last one it scheduled, and it reschedules under a fixed job id only when they differ. A
 * configuration clear resets the remembered interval and unschedules the job.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata.reload;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
This class responsible for scheduling metadata reload
 */
@Component
public class ReloadMetadataJobScheduler implements PluginConfigurationListener, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(ReloadMetadataJobScheduler.class);

    private static final Random RANDOM = new SecureRandom();
    /**
     * The first run comes MIN_DELAY plus a random jitter below MAX_JITTER after scheduling, so
     * between 15 and just under 25 seconds later.
     */
    private static final int MIN_DELAY = 15 * 1000;
    private static final int MAX_JITTER = 10 * 1000;

    private final SchedulerService schedulerService;
    private final RunningConfiguration pluginConfiguration;
    /**
     * This is the last interval scheduled. It starts at 0, so the first update with a non-zero
     * interval schedules the job.
     */
    private int intervalInMinutes = 0;

    private final JobId jobId;

    @Autowired
    public ReloadMetadataJobScheduler(@ComponentImport SchedulerService schedulerService, RunningConfiguration pluginConfiguration) {
        jobId = JobId.of("com.atlassian.atlasplugins.samlsso.configuration.metadata.reloadjob");
        this.schedulerService = schedulerService;
        this.pluginConfiguration = pluginConfiguration;
        pluginConfiguration.addListener(this);
    }

    @Override
    public void destroy() {
        logger.debug("Removing as listener from PluginConfiguration");
        pluginConfiguration.removeListener(this);
    }

    //schedules the metadata reload
    public void scheduleMetadataReload() {
        int jitter = RANDOM.nextInt(MAX_JITTER);
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
        // The interval is converted from minutes to milliseconds: an interval of 60 gives 60 * 60
        // * 1000 = 3,600,000 ms.
        int intervalInMillis = pluginConfiguration.getReloadMetadataIntervalInMinutes() * 60 * 1000;
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(ReloadMetadataJobRunner.JOB_RUNNER_KEY)
                .withSchedule(Schedule.forInterval(intervalInMillis, firstRun))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        try {
            logger.info("Scheduling reload metadata job {} with the interval {}, first run is {} ", jobId, intervalInMillis, firstRun);
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            // Scheduling errors are logged here and are not rethrown to the caller.
            logger.error("Scheduling reload metadata job failed!", e);
        }
    }


    //Stop the metadata reload schedule
    public void stopMetadataReloadSchedule() {
        logger.info("Unscheduling metadata reload job {}", jobId);
        schedulerService.unscheduleJob(jobId);
    }

    @Override
    public void configurationUpdated() {
        //reschedule metadata job if the interval changes
        if (pluginConfiguration.getReloadMetadataIntervalInMinutes() != intervalInMinutes) {
            intervalInMinutes = pluginConfiguration.getReloadMetadataIntervalInMinutes();
            scheduleMetadataReload();
        } else {
            logger.debug("Reload metadata interval ins unchanged, no need to reschedule");
        }
    }

    @Override
    public void configurationCleared() {
        // intervalInMinutes is reset here, so after a clear, an update with the same interval
        // schedules the job again.
        intervalInMinutes = 0;
        stopMetadataReloadSchedule();
    }
}
