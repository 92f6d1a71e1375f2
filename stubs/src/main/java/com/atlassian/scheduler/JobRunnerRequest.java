// Host stand-in: what a running job is told about itself.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {
    JobConfig getJobConfig();
}
