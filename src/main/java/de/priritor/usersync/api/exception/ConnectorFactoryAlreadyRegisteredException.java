/*
 * Checked error for registering a connector factory twice, naming the factory's runtime class by
 * its canonical name.
 */
package de.priritor.usersync.api.exception;

import de.priritor.usersync.spi.ConnectorFactory;

import javax.annotation.Nonnull;

public class ConnectorFactoryAlreadyRegisteredException extends Exception {
    public ConnectorFactoryAlreadyRegisteredException(@Nonnull ConnectorFactory<?, ?> connectorFactory) {
        super(connectorFactory.getClass().getCanonicalName() + " is already registered.");
    }
}
