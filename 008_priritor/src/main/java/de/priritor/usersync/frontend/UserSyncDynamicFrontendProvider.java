/*
 * Builds the dynamic fragment that lists connector configuration pages by joining the page each
 * registered connector factory produces into one JSON array string; any other identifier gets
 * null.
 */
package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.spi.ConnectorFactory;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.stream.Collectors;

public class UserSyncDynamicFrontendProvider implements DynamicFragmentProvider {

    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    public UserSyncDynamicFrontendProvider(ConnectorFactoryRegistry connectorFactoryRegistry)
    {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
    }

    @Nullable
    @Override
    public String provideFragment(String identifier) {
        if (Objects.equals(identifier, "connectorConfigPages"))
        {
           return createConnectorConfigPages();
        }
        else
        {
            return null;
        }
    }

    public String createConnectorConfigPages()
    {
        // With no registered factories this yields "[]"; with two pages p1 and p2 it yields
        // "[p1,p2]", which is valid JSON only if every page string is itself a JSON value. The
        // order follows the registry's list.
        return "[" +
                this.connectorFactoryRegistry.getRegisteredConnectorFactories().stream()
                .map(ConnectorFactory::createConfigurationPage)
                .collect(Collectors.joining(",")) +
                "]";
    }
}
