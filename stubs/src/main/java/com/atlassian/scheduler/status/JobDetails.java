// Host stand-in: a scheduled job as the scheduler reports it.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    Schedule getSchedule();

    Date getNextRunTime();
}
