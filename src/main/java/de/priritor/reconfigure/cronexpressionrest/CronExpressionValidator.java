package de.priritor.reconfigure.cronexpressionrest;

/**
 * Checks cron expressions of the Quartz-like syntax (6 or 7 fields: seconds, minutes, hours, day of month, month,
 * day of week, optional year; {@code ?} for "no specific value"), e.g. {@code 0 0 2 * * ?}.
 */
public interface CronExpressionValidator {

    /**
     * @param cronExpression the expression
     * @return true if the expression can be parsed
     */
    boolean isValid(String cronExpression);

    /**
     * @param cronString the expression
     * @return the next time the expression fires after now, in epoch milliseconds, or -1 if it is invalid or never
     *         fires again
     */
    long getNextScheduledSyncAsLong(String cronString);
}
