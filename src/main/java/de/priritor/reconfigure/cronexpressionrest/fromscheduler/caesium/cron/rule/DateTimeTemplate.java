/*
 * Carries the zone apart from the time, so CronExpression.next can evaluate in that zone and write
 * the new time back.
 */
package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * A point in time in a zone, which {@link CronExpression#next(DateTimeTemplate)} moves forward.
 */
public class DateTimeTemplate {

    final ZoneId zoneId;
    /**
     * Not final: next replaces it in place when the expression fires again.
     */
    ZonedDateTime dateTime;

    public DateTimeTemplate(final Date date, final ZoneId zoneId) {
        this.zoneId = zoneId;
        this.dateTime = date.toInstant().atZone(zoneId);
    }

    public ZonedDateTime toZonedDateTime() {
        return dateTime;
    }

    @Override
    public String toString() {
        return String.valueOf(dateTime);
    }
}
