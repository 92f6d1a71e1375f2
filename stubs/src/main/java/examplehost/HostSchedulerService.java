// Example host: the job scheduler. It really runs jobs on a thread pool: once, at an interval, or on a cron
// expression (Quartz's CronExpression: seconds field and '?' as the host's scheduler takes them). A job whose
// runner is not registered waits until it is.
package examplehost;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class HostSchedulerService implements SchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(HostSchedulerService.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "example-host-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();

    private final class ScheduledJob implements JobDetails {
        final JobId jobId;
        final JobConfig config;
        final CronExpression cron;
        volatile Date nextRun;
        volatile ScheduledFuture<?> future;

        ScheduledJob(JobId jobId, JobConfig config, CronExpression cron) {
            this.jobId = jobId;
            this.config = config;
            this.cron = cron;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        @Override
        public Schedule getSchedule() {
            return config.getSchedule();
        }

        @Override
        public Date getNextRunTime() {
            return nextRun;
        }

        void planNext(Date after) {
            Schedule s = config.getSchedule();
            switch (s.getType()) {
                case RUN_ONCE:
                    nextRun = after == null ? (s.getFirstRunTime() == null ? new Date() : s.getFirstRunTime()) : null;
                    break;
                case INTERVAL:
                    nextRun = after == null ? (s.getFirstRunTime() == null ? new Date() : s.getFirstRunTime())
                            : (s.getIntervalInMillis() > 0 ? new Date(after.getTime() + s.getIntervalInMillis()) : null);
                    break;
                default:
                    nextRun = cron.getNextValidTimeAfter(after == null ? new Date() : after);
            }
            if (nextRun != null && jobs.get(jobId) == this) {
                long delay = Math.max(0, nextRun.getTime() - System.currentTimeMillis());
                future = executor.schedule(this::run, delay, TimeUnit.MILLISECONDS);
            }
        }

        void run() {
            if (jobs.get(jobId) != this) {
                return;
            }
            JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                logger.debug("No runner for {} yet, job {} waits", config.getJobRunnerKey(), jobId);
                future = executor.schedule(this::run, 1, TimeUnit.SECONDS);
                return;
            }
            Date started = new Date();
            try {
                // The request here gives only the job's config, whereas the library's
                // JobRunnerRequest also carries the job id and the start time of the run.
                JobRunnerResponse response = runner.runJob(() -> config);
                logger.debug("Job {} ended: {}", jobId, response);
            } catch (RuntimeException e) {
                logger.error("Job {} failed", jobId, e);
            }
            if (config.getSchedule().getType() == Schedule.Type.RUN_ONCE) {
                jobs.remove(jobId, this);
            } else {
                planNext(config.getSchedule().getType() == Schedule.Type.INTERVAL ? started : new Date());
            }
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        CronExpression cron = null;
        if (jobConfig.getSchedule().getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                // No time zone is set on the expression, so it fires in the JVM's default zone,
                // whereas the library applies the time zone given in the schedule's cron info.
                cron = new CronExpression(jobConfig.getSchedule().getCronScheduleInfo().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression: " + e.getMessage(), e);
            }
        }
        unscheduleJob(jobId);
        ScheduledJob job = new ScheduledJob(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        job.planNext(null);
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledJob job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.values().stream().filter(j -> j.config.getJobRunnerKey().equals(jobRunnerKey)).collect(Collectors.toList());
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
