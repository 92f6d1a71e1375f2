package de.priritor.usersync.builtin.disableInactive;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@JsonAutoDetect
public class DisableInactiveUsersConnectorFactory
        extends AbstractConnectorFactory<DisableInactiveUsersConnector, DisableInactiveUsersConnectorConfiguration> {

    @Autowired
    public DisableInactiveUsersConnectorFactory(
            final ConnectorFactoryRegistry registry,
            final ConnectorService connectorService,
            final AttributeTransformerFactory attributeTransformerFactory) throws ConnectorFactoryAlreadyRegisteredException {
        super(registry, connectorService, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public DisableInactiveUsersConnector create(
            final int id,
            @Nonnull final DisableInactiveUsersConnectorConfiguration configuration,
            final boolean newConnector) {
        return new DisableInactiveUsersConnector(
                id,
                connectorService,
                configuration,
                newConnector,
                attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public DisableInactiveUsersConnectorConfiguration createEmptyConfiguration() {
        return new DisableInactiveUsersConnectorConfigurationBuilder()
                .name("Disable Inactive")
                .build();
    }

    @Nonnull
    @Override
    public String getName() {
        return "Disable inactive users";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Disables user that have not logged in for a defined time";
    }

    @Nonnull
    @Override
    public Class<DisableInactiveUsersConnector> getConnectorClass() {
        return DisableInactiveUsersConnector.class;
    }

    @Nonnull
    @Override
    public Class<DisableInactiveUsersConnectorConfiguration> getConfigurationClass() {
        return DisableInactiveUsersConnectorConfiguration.class;
    }
}
