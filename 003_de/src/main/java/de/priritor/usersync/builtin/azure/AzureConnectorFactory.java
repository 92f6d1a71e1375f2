/*
 * Plugs the Azure AD connector type into the connector framework: it names and describes the type
 * and reports its connector and configuration classes. It creates blank configurations and builds
 * AzureConnector instances from stored ones. The injected ApplicationProperties is kept only so
 * that it can be handed to each connector that create() makes. The registry, the connector service
 * and the attribute transformer factory go to the base factory.
 */
package de.priritor.usersync.builtin.azure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.spi.AbstractConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
@Named("azureConnectorFactory")
@JsonAutoDetect
public class AzureConnectorFactory extends AbstractConnectorFactory<AzureConnector, AzureConnectorConfiguration> {

    private static final String NAME = "Azure AD";
    private static final String DESCRIPTION = "This is a connector for Azure AD using the Microsoft Graph API";

    private final ApplicationProperties applicationProperties;

    /**
     * The declared ConnectorFactoryAlreadyRegisteredException can only come from the super call,
     * because the field assignment cannot throw.
     */
    @Inject
    public AzureConnectorFactory(
            final ConnectorFactoryRegistry registry,
            final ConnectorService connectorService,
            @ComponentImport final ApplicationProperties applicationProperties,
            final AttributeTransformerFactory attributeTransformerFactory
    ) throws ConnectorFactoryAlreadyRegisteredException {
        super(registry, connectorService, attributeTransformerFactory);
        this.applicationProperties = applicationProperties;
    }

    /**
     * Only the name is set, so every other value is a default: API version V1_0, null endpoints
     * resolved to the defaults, and fetch flags true for security, mail-enabled security and
     * security-enabled Office 365 groups, false otherwise.
     */
    @Nonnull
    @Override
    public AzureConnectorConfiguration createEmptyConfiguration() {
        return new AzureConnectorConfigurationBuilder().name(NAME).build();
    }


    /**
     * Combines the caller's id, configuration and newConnector flag with the inherited service and
     * transformer factory and the injected application properties.
     */
    @Nonnull
    @Override
    public AzureConnector create(final int id, @Nonnull AzureConnectorConfiguration azureConnectorConfiguration, boolean newConnector) {
        return new AzureConnector(id, connectorService, azureConnectorConfiguration, applicationProperties, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public Class<AzureConnector> getConnectorClass() {
        return AzureConnector.class;
    }

    @Nonnull
    @Override
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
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
