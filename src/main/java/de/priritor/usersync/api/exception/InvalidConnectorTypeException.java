/*
 * Checked error for a connector of the wrong type. Its message names the actual type first and the
 * expected type second.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nonnull;

public class InvalidConnectorTypeException extends Exception {
    public InvalidConnectorTypeException(@Nonnull String expectedConnectorType, @Nonnull String actualConnectorType) {
        super("Connector is of type " + actualConnectorType + ", but " + expectedConnectorType + " was expected.");
    }
}
