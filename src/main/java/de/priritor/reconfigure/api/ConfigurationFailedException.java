package de.priritor.reconfigure.api;

/**
 * A configuration could not be loaded or saved.
 */
public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(final String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the stack trace.
     */
    public ConfigurationFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
