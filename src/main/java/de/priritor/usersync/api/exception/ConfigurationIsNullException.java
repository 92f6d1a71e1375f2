/*
 * Unchecked error for a connector whose configuration is null, naming the numeric connector id in
 * its message.
 */
package de.priritor.usersync.api.exception;

public class ConfigurationIsNullException extends RuntimeException {
    public ConfigurationIsNullException(int connectorId) {
        super(String.format("Configuration for connector %d is null", connectorId));
    }
}
