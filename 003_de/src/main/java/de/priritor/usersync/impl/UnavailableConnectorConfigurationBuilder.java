/*
 * Builds fresh unavailable-connector configurations, and me returns this builder so the generic
 * base class can chain calls with the concrete builder type.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.spi.AbstractConnectorConfigurationBuilder;

import javax.annotation.Nonnull;

public class UnavailableConnectorConfigurationBuilder extends AbstractConnectorConfigurationBuilder<
        UnavailableConnectorConfiguration, UnavailableConnectorConfigurationBuilder> {

    @Override
    @Nonnull
    public UnavailableConnectorConfiguration doBuild() {
        return new UnavailableConnectorConfiguration();
    }

    @Override
    public UnavailableConnectorConfigurationBuilder me() {
        return this;
    }
}
