/*
 * A sibling of the load failure under ConfigurationFailedException, so one catch of the parent
 * type handles both.
 */
package de.priritor.reconfigure.api;

/**
 * The configuration could not be saved.
 */
public class ConfigurationSaveFailedException extends ConfigurationFailedException {

    public ConfigurationSaveFailedException(final String message) {
        super(message);
    }

    public ConfigurationSaveFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
