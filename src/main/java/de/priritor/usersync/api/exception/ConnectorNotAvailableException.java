package de.priritor.usersync.api.exception;

/**
 * Subtype of the like-named external exception, forwarding only the connector name to it.
 */
public class ConnectorNotAvailableException extends de.priritor.usersync.external.api.exception.ConnectorNotAvailableException {
    public ConnectorNotAvailableException(String connectorName) {
        super(connectorName);
    }
}
