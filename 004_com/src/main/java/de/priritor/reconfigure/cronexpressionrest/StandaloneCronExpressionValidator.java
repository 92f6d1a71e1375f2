/*
 * Validates cron expressions by parsing them with CronExpression.create and computes the next run
 * after the current time as epoch milliseconds. Each call parses the string anew, and the class
 * keeps no state.
 */
package de.priritor.reconfigure.cronexpressionrest;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import java.time.ZonedDateTime;

@BambooComponent
@FecruComponent
public class StandaloneCronExpressionValidator implements CronExpressionValidator {

    @Override
    public boolean isValid(final String cronExpression) {
        try {
            CronExpression.create(cronExpression);
            return true;
        } catch (final IllegalArgumentException exception) {
            return false;
        }
    }

    @Override
    public long getNextScheduledSyncAsLong(final String cronString) {
        try {
            final CronExpression cronExpression = CronExpression.create(cronString);
            final ZonedDateTime next = cronExpression.nextTimeAfter(ZonedDateTime.now());
            return next.toInstant().toEpochMilli();
        }
        catch (final IllegalArgumentException e) {
            // -1 marks an IllegalArgumentException from either parsing or nextTimeAfter, so
            // callers must check for it before treating the value as a timestamp.
            return -1;
        }
    }
}
