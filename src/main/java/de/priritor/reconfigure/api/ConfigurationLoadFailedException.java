/*
 * Read failures are kept apart from save failures, so callers such as getAnalyticsPayload declare
 * only the read side.
 */
package de.priritor.reconfigure.api;

/**
 * The configuration could not be loaded.
 */
public class ConfigurationLoadFailedException extends ConfigurationFailedException {

    public ConfigurationLoadFailedException(final String message) {
        super(message);
    }

    public ConfigurationLoadFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
