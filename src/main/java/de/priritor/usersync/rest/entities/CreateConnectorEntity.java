/*
 * Request body naming the connector class to create. Jackson passes connectorClassName to the
 * constructor, ignores any other fields and leaves the name null when it is missing.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateConnectorEntity {
	private final String connectorClassName;

	@JsonCreator
	public CreateConnectorEntity( @JsonProperty("connectorClassName") String connectorClassName ) {
		this.connectorClassName = connectorClassName;
	}

	public String getConnectorClassName() {
		return connectorClassName;
	}
}
