package de.priritor.usersync.api.exception;

public class ConnectorNotAvailableException extends Exception {
    /**
     * Checked exception naming a connector that exists but cannot be used.
     */
    public ConnectorNotAvailableException(String connectorName) {
        super("Connector " + connectorName + " is not available");
    }
}
