/*
 * An injected component named gSuiteConnectorFactory that creates G Suite connectors and their
 * configurations. The registry, connector service and transformer factory go to
 * AbstractConnectorFactory. create() then hands that superclass's connectorService and
 * attributeTransformerFactory, plus the application properties kept here, to each new
 * GSuiteConnector. The other overrides return the fixed name and description and the connector and
 * configuration classes.
 */
package de.priritor.usersync.builtin.gsuite;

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

@Named("gSuiteConnectorFactory")
@JsonAutoDetect
public class GSuiteConnectorFactory extends AbstractConnectorFactory<GSuiteConnector, GSuiteConnectorConfiguration> {
    private static final String NAME = "G Suite";
    private static final String DESCRIPTION = "This is a connector for G Suite using the Google Directory API";

    private final ApplicationProperties applicationProperties;

    @Inject
    public GSuiteConnectorFactory(ConnectorFactoryRegistry registry,
                                 ConnectorService connectorService,
                                 @ComponentImport ApplicationProperties applicationProperties,
                                 AttributeTransformerFactory attributeTransformerFactory) throws ConnectorFactoryAlreadyRegisteredException {
        // ConnectorFactoryAlreadyRegisteredException can only come from this super call, because
        // the assignment after it cannot throw it.
        super(registry, connectorService, attributeTransformerFactory);
        this.applicationProperties = applicationProperties;
    }

    @Nonnull
    @Override
    public GSuiteConnector create(int id, @Nonnull GSuiteConnectorConfiguration gSuiteConnectorConfiguration, boolean newConnector) {
        return new GSuiteConnector(id, connectorService, gSuiteConnectorConfiguration, applicationProperties, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration createEmptyConfiguration() {
        // Only the name is set, so the result has domain null and customer ID "my_customer" from
        // the constructor fallback. Every other field keeps the builder's default.
        return new GSuiteConnectorConfigurationBuilder().name(NAME).build();
    }

    @Nonnull
    @Override
    public Class<GSuiteConnector> getConnectorClass() {
        return GSuiteConnector.class;
    }

    @Nonnull
    @Override
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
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
