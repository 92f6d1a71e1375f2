/*
 * Builds the "connectorConfigPages" fragment as a bracketed, comma-joined array of each registered
 * connector factory's configuration page; other identifiers get null.
 */
package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class UserSyncDynamicFrontendProvider implements DynamicFragmentProvider {

    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    public UserSyncDynamicFrontendProvider(ConnectorFactoryRegistry connectorFactoryRegistry) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
    }

    @Nullable
    @Override
    public String provideFragment(String identifier) {
        if (Objects.equals(identifier, "connectorConfigPages")) {
            return createConnectorConfigPages();
        }
        return null;
    }

    /**
     * The page strings are joined without escaping, so each one must already be a valid array
     * element. With no registered factories the result is "[]".
     */
    public String createConnectorConfigPages() {
        return "[" + connectorFactoryRegistry.getRegisteredConnectorFactories().stream()
                .map(ConnectorFactory::createConfigurationPage)
                .collect(Collectors.joining(",")) + "]";
    }
}
