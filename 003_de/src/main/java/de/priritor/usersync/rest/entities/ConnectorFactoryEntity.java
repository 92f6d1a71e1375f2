/*
 * Exposes a connector factory for listing: its name, description, visibility flag and the
 * canonical class name of the connectors it makes, each read from the factory when serialized.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.spi.ConnectorFactory;

@JsonAutoDetect
public class ConnectorFactoryEntity {
    private final ConnectorFactory factory;

    public ConnectorFactoryEntity(ConnectorFactory factory) {
        this.factory = factory;
    }

    public String getConnectorClassName() {
        return factory.getConnectorClass().getCanonicalName();
    }

    public String getDescription() {
        return factory.getDescription();
    }

    public String getName() {
        return factory.getName();
    }

    public boolean isVisible() {
        return factory.isVisible();
    }
}
