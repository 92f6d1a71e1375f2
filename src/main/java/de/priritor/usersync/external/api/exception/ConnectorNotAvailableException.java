/*
 * Checked exception for an unavailable connector, with the connector name in its message.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorNotAvailableException extends Exception {
    public ConnectorNotAvailableException(String connectorName)
    {
        super("Connector " + connectorName + " is not available");
    }
}
