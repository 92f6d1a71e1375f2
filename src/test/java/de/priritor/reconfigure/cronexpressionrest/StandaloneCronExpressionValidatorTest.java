/*
 * Checks a cron validator that accepts Quartz-style expressions of six or seven fields and
 * computes the next firing time in epoch milliseconds. It returns -1 when an expression is invalid
 * or never fires after the reference date. The reference and expected dates are built in one zone
 * by the at helper.
 */
package de.priritor.reconfigure.cronexpressionrest;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandaloneCronExpressionValidatorTest {

    private final StandaloneCronExpressionValidator validator = new StandaloneCronExpressionValidator();
    private final ZoneId zone = ZoneId.systemDefault();

    /**
     * Seconds and nanos are zero, so the instant falls exactly on a minute, as the expected firing
     * times do.
     */
    private Date at(int year, int month, int day, int hour, int minute) {
        return Date.from(ZonedDateTime.of(year, month, day, hour, minute, 0, 0, zone).toInstant());
    }

    @Test
    void nextRunOfADailyExpressionIsTheNextDayAtThatHour() {
        // From 03:00 on the 10th, that day's 02:00 slot has passed, so the daily run comes at
        // 02:00 on the 11th; the hourly expression fires at 04:00 the same day.
        assertEquals(at(2024, 5, 11, 2, 0).getTime(), validator.getNextScheduledSyncAsLong("0 0 2 * * ?", at(2024, 5, 10, 3, 0)));
        assertEquals(at(2024, 5, 10, 4, 0).getTime(), validator.getNextScheduledSyncAsLong("0 0 * ? * *", at(2024, 5, 10, 3, 0)));
        // Without a reference date the current time is used, so the test can only assert that the
        // result lies in the future.
        assertTrue(validator.getNextScheduledSyncAsLong("0 0 2 * * ?") > System.currentTimeMillis());
    }

    @Test
    void quartzSyntaxWithSixOrSevenFields() {
        assertTrue(validator.isValid("0 0 2 * * ?"));
        assertTrue(validator.isValid("0 0 * ? * *"));
        assertTrue(validator.isValid("0 30 12 ? * MON-FRI 2099"));
        // Five fields is plain Unix cron syntax, which this validator rejects.
        assertFalse(validator.isValid("0 0 2 * *"));
        assertFalse(validator.isValid("every day"));
        assertFalse(validator.isValid(null));
    }

    @Test
    void anInvalidExpressionOrOneThatNeverFiresAgainGivesMinusOne() {
        assertEquals(-1, validator.getNextScheduledSyncAsLong("every day"));
        // The year field limits firing to 2020, which is before the reference date, so there is no
        // next run.
        assertEquals(-1, validator.getNextScheduledSyncAsLong("0 0 2 * * ? 2020", at(2024, 5, 10, 3, 0)));
    }
}
