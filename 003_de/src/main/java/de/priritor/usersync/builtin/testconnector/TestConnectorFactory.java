/*
 * Creates test connectors and their default configuration for the connector framework. It is
 * registered under a fixed bean name and receives the registry, connector service, transformer
 * factory and user adapter by injection. create hands those shared services to each new
 * TestConnector, and createEmptyConfiguration starts from the builder defaults. The factory
 * reports itself as not visible.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("testConnectorFactory")
@JsonAutoDetect
public class TestConnectorFactory extends AbstractConnectorFactory<TestConnector, TestConnectorConfiguration> {
    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public TestConnectorFactory(final ConnectorFactoryRegistry registry,
                                final ConnectorService connectorService,
                                final AttributeTransformerFactory attributeTransformerFactory,
                                final AtlasUserAdapter atlasUserAdapter
                                ) throws ConnectorFactoryAlreadyRegisteredException {
        // The base constructor takes the registry and declares that it can throw when a factory is
        // already registered.
        super(registry, connectorService, attributeTransformerFactory);
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Nonnull
    @Override
    public TestConnector create(int id, @Nonnull TestConnectorConfiguration testConnectorConfiguration, boolean newConnector) {
        // Each connector receives this factory's injected adapter, which it uses for its username
        // checks.
        return new TestConnector(id, connectorService, testConnectorConfiguration, newConnector, attributeTransformerFactory, atlasUserAdapter);
    }

    @Nonnull
    @Override
    public TestConnectorConfiguration createEmptyConfiguration() {
        // Only the name is set, so count, group pool, domain and pacing take the builder defaults.
        return new TestConnectorConfigurationBuilder().name("new Testconnector").build();
    }

    @Nonnull
    @Override
    public String getName() {
        return "Test Connector";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Connector for testing purposes only";
    }

    @Nonnull
    @Override
    public Class<TestConnector> getConnectorClass() {
        return TestConnector.class;
    }

    @Nonnull
    @Override
    public Class<TestConnectorConfiguration> getConfigurationClass() {
        return TestConnectorConfiguration.class;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
