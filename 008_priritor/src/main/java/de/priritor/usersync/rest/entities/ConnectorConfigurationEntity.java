/*
 * Holds a connector configuration as raw JSON text, filled by its own deserializer.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = ConnectorConfigurationEntityDeserializer.class)
public class ConnectorConfigurationEntity
{

    public String configurationJson;
}
