/*
 * Checked exception for a connector that was not found, by numeric id or by unique id, each worded
 * differently.
 */
package de.priritor.usersync.external.api.exception;

public class ConnectorNotFoundException extends Exception {
    public ConnectorNotFoundException(int id)
    {
        super("Connector with id " + id + " was not found");
    }
    public ConnectorNotFoundException(String uniqueId)
    {
        super("Connector with uniqueId " + uniqueId + " was not found");
    }
}
