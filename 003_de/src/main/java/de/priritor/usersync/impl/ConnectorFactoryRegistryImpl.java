/*
 * Keeps the connector factories that are available in memory. Each one is keyed by the canonical
 * name of the connector class it creates, and the registry is exported as a service so other code
 * can register, unregister and look up factories.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ConnectorFactoryRegistryImpl implements ConnectorFactoryRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorFactoryRegistryImpl.class);

    /**
     * One factory per connector class name. A later registration for the same name replaces the
     * earlier one.
     */
    private final Map<String, ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> factoryMap = new HashMap<>();

    @Override
    public void register(ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> connectorFactory) {
        String className = connectorFactory.getConnectorClass().getCanonicalName();
        if (factoryMap.containsKey(className)){
            logger.warn("{} is already registered, replacing it now. This usually happens when the ConnectorFactory was not unregistered before.", className);
        }
        factoryMap.put(className, connectorFactory);
    }

    @Override
    public void unregister(ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> connectorFactory) {
        // Removal goes by class name, so it removes whichever factory is stored under that name,
        // even if it is not the instance passed in.
        String className = connectorFactory.getConnectorClass().getCanonicalName();
        if (factoryMap.containsKey(className)){
            factoryMap.remove(className);
        } else {
            logger.warn("{} was not registered, nothing to do.", className);
        }
    }

    @Override
    public Map<String, ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> getRegisteredConnectorFactories() {
        // return shallow copy
        return new HashMap<>(factoryMap);
    }

    @Override
    public Optional<ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> getConnectorFactory(String connectorClassName) {
        // Empty when no factory is registered under the name, for example after unregister.
        return Optional.ofNullable(factoryMap.get(connectorClassName));
    }
}
