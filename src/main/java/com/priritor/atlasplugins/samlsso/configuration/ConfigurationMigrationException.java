package com.priritor.atlasplugins.samlsso.configuration;

/**
 * Something went wrong while trying to migrate the stored configuration data to the currently used version
 */
public class ConfigurationMigrationException extends ConfigurationLoadException {

    public ConfigurationMigrationException(String message) {
        super(message);
    }

    public ConfigurationMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
