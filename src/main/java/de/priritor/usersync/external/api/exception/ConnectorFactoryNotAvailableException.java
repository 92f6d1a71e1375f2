/*
 * Checked exception for an unavailable connector factory, with the given factory class name in its
 * message.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorFactoryNotAvailableException extends Exception {
    public ConnectorFactoryNotAvailableException(String connectorFactoryClassName)
    {
        super("Connector factory " + connectorFactoryClassName + " is not available");
    }
}
