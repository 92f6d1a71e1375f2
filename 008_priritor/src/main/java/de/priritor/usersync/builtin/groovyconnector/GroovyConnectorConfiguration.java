/*
 * Contract for a Groovy connector's settings: the script source, plus non-null default attribute
 * mappings and find-by attribute; Jackson deserializes it as GroovyConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.annotation.Nonnull;

import java.util.List;

@JsonDeserialize(as = GroovyConnectorConfigurationImpl.class)
public interface GroovyConnectorConfiguration extends ConnectorConfiguration {

    String getGroovyCode();

    @Nonnull
    @Override
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    @Nonnull
    @Override
    String getDefaultFindByAttributeName();
}
