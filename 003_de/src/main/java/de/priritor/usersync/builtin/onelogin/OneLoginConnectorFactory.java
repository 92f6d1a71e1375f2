package de.priritor.usersync.builtin.onelogin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Registers under the injection name "OneLoginConnectorFactory"; the constructor throws
 * ConnectorFactoryAlreadyRegisteredException if the registry already holds this factory.
 */
@Named("OneLoginConnectorFactory")
@JsonAutoDetect
public class OneLoginConnectorFactory extends AbstractConnectorFactory<OneLoginConnector, OneLoginConnectorConfiguration> {
    private static final String NAME = "OneLogin";
    private static final String DESCRIPTION = "Connector using the OneLogin REST API";

    @Inject
    public OneLoginConnectorFactory(final ConnectorFactoryRegistry registry, final ConnectorService connectorService,
                                    @Nonnull final AttributeTransformerFactory attributeTransformerFactory) throws ConnectorFactoryAlreadyRegisteredException {
        super(registry, connectorService, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public OneLoginConnector create(int id, @Nonnull OneLoginConnectorConfiguration configuration, boolean newConnector) {
        // Passes the shared connector service and transformer factory from the base class, so
        // every connector built here uses the same instances.
        return new OneLoginConnector(id, connectorService, configuration, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public OneLoginConnectorConfiguration createEmptyConfiguration() {
        // A fresh configuration is named after the connector type and takes every other setting
        // from the builder defaults.
        return new OneLoginConnectorConfigurationBuilder().name(NAME).build();
    }

    @Nonnull
    @Override
    public Class<OneLoginConnector> getConnectorClass() {
        return OneLoginConnector.class;
    }

    @Nonnull
    @Override
    public Class<OneLoginConnectorConfiguration> getConfigurationClass() {
        return OneLoginConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
