/*
 * Configuration contract for the just-in-time connector. Jackson deserializes it as
 * JitConnectorConfigurationImpl, and both overrides add a non-null guarantee to inherited methods.
 */
package de.priritor.usersync.builtin.jit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

@JsonDeserialize(as = JitConnectorConfigurationImpl.class)
public interface JitConnectorConfiguration extends ConnectorConfiguration {
    @Override
    @Nonnull
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    @Override
    @Nonnull
    String getDefaultFindByAttributeName();
}
