/*
 * Holds a connector configuration as raw JSON text; the registered deserializer fills the field.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize( using = ConnectorConfigurationEntityDeserializer.class )
public class ConnectorConfigurationEntity {
	public String configurationJson;

}
