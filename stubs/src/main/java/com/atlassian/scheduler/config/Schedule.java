// Host stand-in: when a job runs: once, at an interval, or on a cron expression.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    /**
     * The library's Schedule has only cron and interval types, where running once is an interval
     * of zero; this stub adds a separate RUN_ONCE type.
     */
    public enum Type { RUN_ONCE, INTERVAL, CRON_EXPRESSION }

    private final Type type;
    private final Date firstRunTime;
    private final long intervalInMillis;
    private final String cronExpression;

    private Schedule(Type type, Date firstRunTime, long intervalInMillis, String cronExpression) {
        this.type = type;
        this.firstRunTime = firstRunTime;
        this.intervalInMillis = intervalInMillis;
        this.cronExpression = cronExpression;
    }

    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, runTime, 0, null);
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(Type.INTERVAL, firstRunTime, intervalInMillis, null);
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(Type.CRON_EXPRESSION, null, 0, cronExpression);
    }

    public Type getType() {
        return type;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public CronScheduleInfo getCronScheduleInfo() {
        return type == Type.CRON_EXPRESSION ? () -> cronExpression : null;
    }
}
