/*
 * Shared constants: a placeholder text for redacted values and an hourly cron expression.
 */
package de.priritor.usersync.api;

public final class Constants {

    public static final String REMOVED = "<<SENSITIVE DATA REMOVED>>";
    public static final String CRON_HOURLY = "0 0 * ? * *";

    private Constants() {
    }

}
