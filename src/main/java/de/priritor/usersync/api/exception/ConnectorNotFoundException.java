package de.priritor.usersync.api.exception;

/**
 * Subtype of the like-named external exception, forwarding either a numeric id or a unique id
 * string to the parent.
 */
public class ConnectorNotFoundException extends de.priritor.usersync.external.api.exception.ConnectorNotFoundException {
    public ConnectorNotFoundException(int id) {
        super(id);
    }

    public ConnectorNotFoundException(String uniqueId) {
        super(uniqueId);
    }
}
