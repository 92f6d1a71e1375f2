/*
 * Checked error for a connector name that is already in use; the name appears in the message.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nonnull;

public class ConnectorNameNotUniqueException extends Exception {
    public ConnectorNameNotUniqueException(@Nonnull String connectorName) {
        super("Connector name " + connectorName + " is already in use");
    }
}
