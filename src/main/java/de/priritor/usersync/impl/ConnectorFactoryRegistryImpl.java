/*
 * Keeps connector factories in two in-memory maps, one keyed by the canonical name of the
 * connector class and one by that of the configuration class, so a factory can be found from
 * either side. register overwrites an existing entry with a warning, and unregister removes both
 * entries only when the connector key is present. Lookups return an empty Optional for unknown
 * names and cast the stored wildcard type to the caller's generic types without a runtime check.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ConnectorFactoryRegistryImpl implements ConnectorFactoryRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorFactoryRegistryImpl.class);
    /**
     * Primary index; both listing methods read only this map, so its values define which factories
     * count as registered.
     */
    private final Map<String, ConnectorFactory<? extends Connector<?>, ? extends ConnectorConfiguration>> connectorMap = new HashMap<>();
    /**
     * Secondary index by configuration class name, written and cleared alongside connectorMap in
     * register and unregister.
     */
    private final Map<String, ConnectorFactory<?, ?>> configurationMap = new HashMap<>();

    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> void register(ConnectorFactory<C, K> connectorFactory) {
        final String className = connectorFactory.getConnectorClass().getCanonicalName();
        // Registering the same connector class again is allowed; the new factory replaces the
        // previous one under that key.
        if (connectorMap.containsKey(className)) {
            logger.warn("{} is already registered, replacing it now. This usually happens when the ConnectorFactory was not unregistered before.", className);
        }
        connectorMap.put(className, connectorFactory);
        configurationMap.put(connectorFactory.getConfigurationClass().getCanonicalName(), connectorFactory);
    }

    @Override
    public void unregister(ConnectorFactory connectorFactory) {
        final String className = connectorFactory.getConnectorClass().getCanonicalName();
        if (connectorMap.containsKey(className)) {
            connectorMap.remove(className);
            // The configuration entry is only removed when the connector entry existed, so an
            // unknown factory leaves both maps untouched.
            configurationMap.remove(connectorFactory.getConfigurationClass().getCanonicalName());
        } else {
            logger.warn("{} was not registered, nothing to do.", className);
        }
    }

    @Override
    public List<ConnectorFactoryEntity> getRegisteredConnectorFactoryEntities() {
        return connectorMap.values().stream()
                .map(ConnectorFactoryEntity::new).collect(Collectors.toList());
    }

    @Override
    public Collection<ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>> getRegisteredConnectorFactories() {
        // Each factory is cast to a concrete generic type and collected into a new list, so later
        // changes to the registry do not alter the returned collection.
        return connectorMap.values().stream().map(f -> (ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>) f).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> Optional<ConnectorFactory<C, K>> getConnectorFactory(String connectorClassName) {
        ConnectorFactory<? extends Connector<? extends ConnectorConfiguration>, ? extends ConnectorConfiguration> factory = connectorMap.get(connectorClassName);
        // An unknown name gives null from the map and so an empty Optional; because generics are
        // erased the cast is unchecked, and a mismatched C or K only fails where the factory is
        // used.
        return Optional.ofNullable((ConnectorFactory<C, K>) factory);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> Optional<ConnectorFactory<C, K>> getConnectorFactoryByConfiguration(String configurationClassName) {
        ConnectorFactory<? extends Connector<? extends ConnectorConfiguration>, ? extends ConnectorConfiguration> factory = configurationMap.get(configurationClassName);
        // Same lookup as getConnectorFactory, but keyed by the configuration class's canonical
        // name.
        return Optional.ofNullable((ConnectorFactory<C, K>) factory);
    }
}
