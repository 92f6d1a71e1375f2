/*
 * Checked exception for a connector of the wrong type; the constructor takes the expected type
 * first, but the message prints the actual type first.
 */
package de.priritor.usersync.api.exception;

import jakarta.annotation.Nonnull;

public class InvalidConnectorTypeException extends Exception {
  public InvalidConnectorTypeException(@Nonnull String expectedConnectorType, @Nonnull String actualConnectorType) {
    super("Connector is of type " + actualConnectorType + ", but " + expectedConnectorType + " was expected.");
  }
}
