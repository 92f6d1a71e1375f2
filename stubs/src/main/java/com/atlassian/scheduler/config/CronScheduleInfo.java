// Host stand-in: the cron part of a schedule.
package com.atlassian.scheduler.config;

public interface CronScheduleInfo {
    String getCronExpression();
}
