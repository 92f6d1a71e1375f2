/*
 * Creates Okta connectors and their configurations for the connector factory registry. The
 * constructor passes the registry, connector service and attribute transformer factory to the
 * superclass and may fail with ConnectorFactoryAlreadyRegisteredException. The connector service
 * and transformer factory are then handed to each connector that create builds. The connector and
 * configuration classes, name and description are exposed as fixed values.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("oktaConnectorFactory")
@JsonAutoDetect
public class OktaConnectorFactory extends AbstractConnectorFactory<OktaConnector, OktaConnectorConfiguration> {
    /**
     * Used both as the factory name and as the name of an empty configuration.
     */
    private static final String NAME = "Okta";
    private static final String DESCRIPTION = "This is a connector for Okta using the Okta REST API";

    @Inject
    public OktaConnectorFactory(ConnectorFactoryRegistry connectorFactoryRegistry
            , ConnectorService connectorService
            , AttributeTransformerFactory attributeTransformerFactory) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorFactoryRegistry, connectorService, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public OktaConnector create(final int id, @Nonnull final OktaConnectorConfiguration configuration, boolean newConnector) {
        // connectorService and attributeTransformerFactory are fields inherited from the
        // superclass. newConnector is passed through unchanged.
        return new OktaConnector(id, connectorService, configuration, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public OktaConnectorConfiguration createEmptyConfiguration() {
        // Only the name is set; every other value comes from the builder defaults. For example,
        // the rate-limit threshold is 70, both timeouts are 20, and the domain and token are null.
        return new OktaConnectorConfigurationBuilder()
                .name(NAME)
                .build();
    }

    @Nonnull
    @Override
    public Class<OktaConnector> getConnectorClass() {
        return OktaConnector.class;
    }

    @Nonnull
    @Override
    public Class<OktaConnectorConfiguration> getConfigurationClass() {
        return OktaConnectorConfiguration.class;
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
