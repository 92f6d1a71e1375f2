package de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.text.ParseException;

/**
 * Parses cron expressions of the Quartz syntax; Quartz's {@link org.quartz.CronExpression} does the parsing.
 */
public final class CronExpressionParser {

    private CronExpressionParser() {
    }

    /**
     * @param cronExpression the expression, may be null
     * @return true if the expression can be parsed
     */
    public static boolean isValid(final String cronExpression) {
        try {
            // Only CronSyntaxException is caught, so a runtime exception thrown by Quartz still
            // leaves isValid.
            parse(cronExpression);
            return true;
        } catch (CronSyntaxException e) {
            return false;
        }
    }

    /**
     * @param cronExpression the expression, may be null
     * @return the parsed expression
     * @throws CronSyntaxException if the expression cannot be parsed
     */
    public static CronExpression parse(final String cronExpression) throws CronSyntaxException {
        // Null gets a CronSyntaxException without a cause, so isValid(null) is false rather than
        // throwing.
        if (cronExpression == null) {
            throw new CronSyntaxException("No cron expression given", null);
        }
        try {
            return new CronExpression(new org.quartz.CronExpression(cronExpression));
        } catch (ParseException e) {
            // The Quartz message is appended and the ParseException kept as cause.
            throw new CronSyntaxException("Invalid cron expression " + cronExpression + ": " + e.getMessage(), e);
        }
    }
}
