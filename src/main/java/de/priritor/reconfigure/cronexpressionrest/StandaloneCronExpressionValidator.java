/*
 * Checks cron syntax and computes the next run time, using the scheduler's cron parser. The next
 * run time is returned as epoch milliseconds. Every failure, including bad syntax, no further
 * match and an unconvertible date, collapses into -1.
 */
package de.priritor.reconfigure.cronexpressionrest;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser.CronExpressionParser;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.DateTimeTemplate;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Standalone implementation of {@link CronExpressionValidator}.
 */
@Component
public class StandaloneCronExpressionValidator implements CronExpressionValidator {

    private static final Logger logger = LoggerFactory.getLogger(StandaloneCronExpressionValidator.class);

    @Override
    public boolean isValid(String cronExpression) {
        return CronExpressionParser.isValid(cronExpression);
    }

    @Override
    public long getNextScheduledSyncAsLong(@Nonnull String cronString) {
        // Measures from the current instant. The overload below lets a caller choose the starting
        // point, for example in tests.
        return getNextScheduledSyncAsLong(cronString, new Date());
    }

    public long getNextScheduledSyncAsLong(@Nonnull String cronString, @Nonnull Date date) {
        try {
            final CronExpression cron = CronExpressionParser.parse(cronString);
            // Uses the JVM default time zone, so the same expression can yield different instants
            // on servers with different zone settings.
            final TimeZone timeZone = TimeZone.getDefault();
            final DateTimeTemplate when = new DateTimeTemplate(date, timeZone.toZoneId());
            // next advances the template in place to the first matching time after the start, and
            // returns false when no such time exists.
            if (!cron.next(when)) {
                return -1;
            }
            final ZonedDateTime zonedDateTime = when.toZonedDateTime();
            if (zonedDateTime == null) {
                logger.warn("DateTimeTemplate {} could not be converted to ZonedDateTime, returning -1 as next scheduled time", when);
                return -1;
            }
            return zonedDateTime.toInstant().toEpochMilli();
        } catch (CronSyntaxException e) {
            return -1;
        }
    }
}
