package com.priritor.atlasplugins.samlsso.configuration;

/**
 * A stored or uploaded configuration could not be read or migrated.
 */
public class ConfigurationLoadException extends Exception {

    public ConfigurationLoadException(String message) {
        super(message);
    }

    /**
     * Keeps the parse or migration error as the cause.
     */
    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
