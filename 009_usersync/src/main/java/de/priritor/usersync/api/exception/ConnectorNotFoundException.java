package de.priritor.usersync.api.exception;

/**
 * Either the numeric id or the uniqueId goes into the message, depending on which lookup failed.
 */
public class ConnectorNotFoundException extends Exception {
    public ConnectorNotFoundException(int id) {
        super("Connector with id " + id + " was not found");
    }

    public ConnectorNotFoundException(String uniqueId) {
        super("Connector with uniqueId " + uniqueId + " was not found");
    }
}
