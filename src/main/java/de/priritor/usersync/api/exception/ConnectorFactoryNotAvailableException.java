/*
 * Subtype in this package of the like-named external exception, passing the factory class name
 * straight to it.
 */
package de.priritor.usersync.api.exception;

public class ConnectorFactoryNotAvailableException extends de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException {
    public ConnectorFactoryNotAvailableException(String connectorFactoryClassName) {
        super(connectorFactoryClassName);
    }
}
