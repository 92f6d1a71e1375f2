/*
 * Checked exception raised when a connector factory is registered a second time; the message names
 * the factory's runtime class by its canonical name.
 */
package de.priritor.usersync.api.exception;

import de.priritor.usersync.spi.ConnectorFactory;

import jakarta.annotation.Nonnull;

public class ConnectorFactoryAlreadyRegisteredException extends Exception {
  public ConnectorFactoryAlreadyRegisteredException(@Nonnull ConnectorFactory<?, ?> connectorFactory) {
    super(connectorFactory.getClass().getCanonicalName() + " is already registered.");
  }
}
