/*
 * Supplies the Keycloak connector type. It reports a fixed name and description, and hands out an
 * empty configuration that carries only that name. It builds KeycloakConnector instances that
 * share the injected connector service and attribute transformer factory. All wiring goes through
 * the super constructor, which declares that it may fail if the factory is already registered.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("keycloakConnectorFactory")
@JsonAutoDetect
public class KeycloakConnectorFactory extends AbstractConnectorFactory<KeycloakConnector, KeycloakConnectorConfiguration> {
    private static final String NAME = "Keycloak";
    private static final String DESCRIPTION = "Connector using the Keycloak REST API";

    /**
     * The declared exception can only come from the super constructor, since that call is the only
     * statement here.
     */
    @Inject
    public KeycloakConnectorFactory(ConnectorFactoryRegistry registry,
                                    ConnectorService connectorService,
                                    AttributeTransformerFactory attributeTransformerFactory) throws ConnectorFactoryAlreadyRegisteredException {
        super(registry, connectorService, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public KeycloakConnectorConfiguration createEmptyConfiguration() {
        // Only the name is set; every other field keeps whatever default the builder starts with.
        return new KeycloakConnectorConfigurationBuilder()
                .name(NAME)
                .build();
    }

    @Nonnull
    @Override
    public KeycloakConnector create(int id, @Nonnull KeycloakConnectorConfiguration configuration, boolean newConnector) {
        // Uses the connectorService and attributeTransformerFactory fields inherited from the
        // super class, and passes newConnector through unchanged.
        return new KeycloakConnector(id, connectorService, configuration, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public Class<KeycloakConnector> getConnectorClass() {
        return KeycloakConnector.class;
    }

    @Nonnull
    @Override
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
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
