package de.priritor.usersync.api.exception;

/**
 * The add-on's own name for {@link de.priritor.usersync.external.api.exception.ConfigurationFailedException}:
 * thrown inside, it is what the external API declares.
 */
public class ConfigurationFailedException extends de.priritor.usersync.external.api.exception.ConfigurationFailedException {
    public ConfigurationFailedException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying error stays attached when caught as the external type.
     */
    public ConfigurationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
