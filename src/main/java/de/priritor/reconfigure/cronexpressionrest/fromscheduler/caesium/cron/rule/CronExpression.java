package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.util.Date;
import java.util.TimeZone;

/**
 * A parsed cron expression.
 */
public class CronExpression {

    private final org.quartz.CronExpression expression;

    public CronExpression(final org.quartz.CronExpression expression) {
        this.expression = expression;
    }

    /**
     * Moves {@code dateTime} to the first time after it at which the expression fires, in the template's zone.
     * @param dateTime the time to start from, changed in place
     * @return false, with {@code dateTime} unchanged, if the expression never fires after it
     */
    public boolean next(final DateTimeTemplate dateTime) {
        // A copy takes the zone, so the shared parsed expression keeps its own zone across calls
        // with different zones.
        final org.quartz.CronExpression zoned = new org.quartz.CronExpression(expression);
        zoned.setTimeZone(TimeZone.getTimeZone(dateTime.zoneId));
        // Quartz gives a time strictly after the start, so a start that itself matches is skipped;
        // null means it never fires again.
        final Date next = zoned.getNextValidTimeAfter(Date.from(dateTime.dateTime.toInstant()));
        if (next == null) {
            return false;
        }
        dateTime.dateTime = next.toInstant().atZone(dateTime.zoneId);
        return true;
    }
}
