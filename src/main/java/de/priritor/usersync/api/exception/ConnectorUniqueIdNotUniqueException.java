package de.priritor.usersync.api.exception;

/**
 * Unchecked error for a connector unique id found more than once; the id is named in the message.
 */
public class ConnectorUniqueIdNotUniqueException extends RuntimeException {
    public ConnectorUniqueIdNotUniqueException(String uniqueId) {
        super("Connector UniqueId " + uniqueId + " is not unique");
    }
}
