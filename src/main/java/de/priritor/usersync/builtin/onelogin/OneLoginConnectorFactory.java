/*
 * Creates OneLogin connectors and their empty configurations for the connector framework, building
 * on the OAuth connector factory base. The constructor hands the connector service and
 * platform-specific defaults provider to that base. create passes the given configuration, the
 * new-connector flag and the last-update time to each new OneLoginConnector. The name and
 * description are fixed constants, and the editing form is named by a JSON file path.
 */
package de.priritor.usersync.builtin.onelogin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("OneLoginConnectorFactory")
@JsonAutoDetect
public class OneLoginConnectorFactory extends AbstractOAuthConnectorFactory<OneLoginConnector, OneLoginConnectorConfiguration> {
    private static final String NAME = "OneLogin";
    private static final String DESCRIPTION = "Connector using the OneLogin REST API";

    @Inject
    public OneLoginConnectorFactory(final ConnectorService connectorService,
                                    final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        // The base constructor declares that it can throw when a factory is already registered.
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Nonnull
    @Override
    public OneLoginConnector create(@Nonnull OneLoginConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // Passes the shared connector service and user adapter from the base class, so every
        // connector built here uses the same instances.
        return new OneLoginConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public OneLoginConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // A fresh configuration is named after the connector type and takes every other setting
        // from the defaults of the configuration class.
        OneLoginConnectorConfigurationImpl mutableConfig = new OneLoginConnectorConfigurationImpl();
        mutableConfig.setName(NAME);
        // The caller-supplied unique id is stored unchanged, and the mutable implementation is
        // returned as the configuration interface type.
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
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

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        // Names the form definition by a relative path under frontend instead of returning the
        // fragment's content.
        return "frontend/editOneLoginConnector.json";
    }
}
