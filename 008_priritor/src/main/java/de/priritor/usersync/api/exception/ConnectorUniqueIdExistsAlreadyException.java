/*
 * Configuration failure reporting that a connector unique id is already present; because it
 * extends ConfigurationFailedException, callers that catch that type handle it too.
 */
package de.priritor.usersync.api.exception;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import jakarta.annotation.Nonnull;

public class ConnectorUniqueIdExistsAlreadyException extends ConfigurationFailedException {
  public ConnectorUniqueIdExistsAlreadyException(@Nonnull String uniqueId) {
    super("Unique id " + uniqueId + " exists already.");
  }
}
