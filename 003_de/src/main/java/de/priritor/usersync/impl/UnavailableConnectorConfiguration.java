/*
 * Provides the configuration for the unavailable connector, with a fixed name, no default
 * attribute mappings and "NONE" as the default find-by attribute. Copies are made through its own
 * builder, and sanitize returns a freshly built instance.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.spi.AbstractConnectorConfiguration;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class UnavailableConnectorConfiguration extends AbstractConnectorConfiguration {


    /**
     * Package-private, so instances come from the builder's doBuild or from code in this package.
     */
    UnavailableConnectorConfiguration() {
        super("Connector Unavailable");
    }

    @Override
    public UnavailableConnectorConfigurationBuilder builder() {
        UnavailableConnectorConfigurationBuilder builder = new UnavailableConnectorConfigurationBuilder();
        initBuilder(builder);
        return builder;
    }

    @Override
    public UnavailableConnectorConfiguration sanitize() {
        // The builder is filled by initBuilder before build runs, so the sanitized copy comes from
        // that state and not from this object directly.
        UnavailableConnectorConfigurationBuilder builder = builder();
        return builder.build();
    }

    @Nonnull
    @Override
    public List<AttributeMapping> readDefaultUserAttributeMapping() {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "NONE";
    }

}
