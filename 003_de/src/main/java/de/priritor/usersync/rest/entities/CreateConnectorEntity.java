/*
 * Request body naming a connector class; any other JSON properties are ignored when it is read.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
public class CreateConnectorEntity {
    public String connectorClassName;
}
