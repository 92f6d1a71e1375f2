package de.priritor.usersync.external.api.exception;

/**
 * A connector configuration could not be read, created or applied. The message says which step
 * failed; the cause, if any, why.
 */
public class ConfigurationFailedException extends Exception {
    /**
     * Use this form when there is no underlying exception to carry as the cause.
     */
    public ConfigurationFailedException(String message) {
        super(message);
    }

    public ConfigurationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
