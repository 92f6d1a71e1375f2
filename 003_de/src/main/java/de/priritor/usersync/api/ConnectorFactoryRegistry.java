package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Map;
import java.util.Optional;

/**
 * This registry and strategy pattern implementation allows different Directory implementations to work as they provide
 * their own special configuration classes.
 */
public interface ConnectorFactoryRegistry {

    /**
     * Register class so it is available for the app
     */
    void register(ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> connectorFactory)
            throws ConnectorFactoryAlreadyRegisteredException;

    /**
     * Unregister class / unload connector factory
     */
    void unregister(ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> connectorFactory);

    /**
     * Factories keyed by a class name string; the same key is used by getConnectorFactory.
     */
    Map<String, ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>>
    getRegisteredConnectorFactories();

    Optional<ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> getConnectorFactory(String clazz);

}
