package de.priritor.usersync.api.exception;

/**
 * Checked exception naming the factory class that could not be found.
 */
public class ConnectorFactoryNotAvailableException extends Exception {
    public ConnectorFactoryNotAvailableException(String connectorFactoryClassName) {
        super("Connector factory " + connectorFactoryClassName + " is not available");
    }
}
