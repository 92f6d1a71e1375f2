package de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron;

/**
 * A cron expression cannot be parsed.
 */
public class CronSyntaxException extends Exception {

    /**
     * Checked, so every caller of parse must handle a null or unparsable expression.
     */
    public CronSyntaxException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
