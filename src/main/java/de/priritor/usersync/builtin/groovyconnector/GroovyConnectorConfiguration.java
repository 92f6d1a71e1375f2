/*
 * Describes the Groovy connector's settings, which add the script source to the base connector
 * settings; Jackson deserializes it as GroovyConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.groovyconnector;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

@JsonDeserialize(as = GroovyConnectorConfigurationImpl.class)
public interface GroovyConnectorConfiguration extends ConnectorConfiguration {
    /**
     * The script source that the factory compiles into a GroovyConnectorCode subclass.
     */
    String getGroovyCode();

    @Nonnull
    @Override
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    @Nonnull
    @Override
    String getDefaultFindByAttributeName();

}
