/*
 * Holds a snapshot of a connector factory's descriptive data for JSON output. The constructor
 * copies each value once from the factory and the getters return those copies, so later changes in
 * the factory are not reflected.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.spi.ConnectorFactory;

@JsonAutoDetect
public class ConnectorFactoryEntity {
	private final String connectorClassName;
	private final String name;
	private final String description;
	private final boolean visible;
	private final String singleSyncInputTitle;
	private final String singlySyncInputDescription;

	public ConnectorFactoryEntity( ConnectorFactory<?, ?> connectorFactory ) {
		// Only the connector class's binary name is kept, as a string, so a nested class appears
		// with '$' rather than '.'.
		connectorClassName = connectorFactory.getConnectorClass().getName();
		name = connectorFactory.getName();
		description = connectorFactory.getDescription();
		visible = connectorFactory.isVisible();
		singleSyncInputTitle = connectorFactory.getSingleSyncInputTitle();
		singlySyncInputDescription = connectorFactory.getSingleSyncInputDescription();
	}

	public String getConnectorClassName() {
		return connectorClassName;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getSingleSyncInputTitle() {
		return singleSyncInputTitle;
	}

	/**
	 * Because private fields are not auto-detected, the JSON property name comes from this getter
	 * (singleSyncInputDescription), not from the field's spelling.
	 */
	public String getSingleSyncInputDescription() {
		return singlySyncInputDescription;
	}
}
