/*
 * Checked exception signalling that a connector name is already taken; the message includes the
 * rejected name as given.
 */
package de.priritor.usersync.api.exception;

import jakarta.annotation.Nonnull;

public class ConnectorNameNotUniqueException extends Exception {
  public ConnectorNameNotUniqueException(@Nonnull String connectorName) {
    super("Connector name " + connectorName + " is already in use");
  }
}
