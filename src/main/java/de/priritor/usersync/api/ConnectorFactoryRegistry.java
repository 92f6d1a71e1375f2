package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Keeps connector factories addressable by connector class name and by the class named in a stored
 * configuration JSON; a second registration of an already known factory is reported by exception
 * rather than silently replacing it.
 */
public interface ConnectorFactoryRegistry
{

    /**
     * <p>register.</p>
     *
     * @param connectorFactory a {@link de.priritor.usersync.spi.ConnectorFactory} object.
     * @param <C>              a C class.
     * @param <K>              a K class.
     * @throws de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException if any.
     */
    <C extends Connector<K>, K extends ConnectorConfiguration> void register(ConnectorFactory<C, K>
                                                                                 connectorFactory) throws ConnectorFactoryAlreadyRegisteredException;

    /**
     * <p>unregister.</p>
     *
     * @param connectorFactory a {@link de.priritor.usersync.spi.ConnectorFactory} object.
     * @param <C>              a C class.
     * @param <K>              a K class.
     */
    <C extends Connector<K>, K extends ConnectorConfiguration> void unregister(ConnectorFactory<C, K>
                                                                                   connectorFactory);

    /**
     * <p>getRegisteredConnectorFactoryEntities.</p>
     *
     * @return a {@link java.util.List} object.
     */
    List<ConnectorFactoryEntity> getRegisteredConnectorFactoryEntities();

    /**
     * <p>getConnectorFactory.</p>
     *
     * @param connectorClass a {@link java.lang.String} object.
     * @param <C>            a C class.
     * @param <K>            a K class.
     * @return a {@link java.util.Optional} object.
     */
    <C extends Connector<K>, K extends ConnectorConfiguration> Optional<ConnectorFactory<C, K>>
    getConnectorFactory(String connectorClass);

    /**
     * <p>getConnectorFactoryByConfiguration.</p>
     *
     * @param configurationJson a {@link java.lang.String} object.
     * @param <C>               a C class.
     * @param <K>               a K class.
     * @return a {@link java.util.Optional} object.
     */
    <C extends Connector<K>, K extends ConnectorConfiguration> Optional<ConnectorFactory<C, K>>
    getConnectorFactoryByConfiguration(String configurationJson);

    /**
     * <p>getRegisteredConnectorFactories.</p>
     *
     * @return a {@link de.priritor.usersync.spi.ConnectorFactory} collection object.
     */
    Collection<ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>>
    getRegisteredConnectorFactories();
}
