/*
 * A read-only snapshot of a ConnectorFactory's descriptive data for JSON output. The constructor
 * copies every value from the factory once, so later changes to the factory do not show here. The
 * connector class is stored by its fully qualified name, not as a Class object. The getters define
 * the JSON property names.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.usersync.spi.ConnectorFactory;

@JsonAutoDetect
public class ConnectorFactoryEntity
{
    private final String connectorClassName;
    private final String name;
    private final String description;
    private final boolean visible;
    private final String singleSyncInputTitle;
    private final String singlySyncInputDescription;

    public ConnectorFactoryEntity(ConnectorFactory<?, ?> connectorFactory)
    {
        // getName gives the binary class name, so a nested class appears as Outer$Inner.
        this.connectorClassName = connectorFactory.getConnectorClass().getName();
        this.name = connectorFactory.getName();
        this.description = connectorFactory.getDescription();
        this.visible = connectorFactory.isVisible();
        this.singleSyncInputTitle = connectorFactory.getSingleSyncInputTitle();
        this.singlySyncInputDescription = connectorFactory.getSingleSyncInputDescription();
    }

    public String getConnectorClassName()
    {
        return connectorClassName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getName()
    {
        return name;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public String getSingleSyncInputTitle()
    {
        return singleSyncInputTitle;
    }

    /**
     * Because JSON properties come from the getters, this value is output under the name
     * singleSyncInputDescription.
     */
    public String getSingleSyncInputDescription()
    {
        return singlySyncInputDescription;
    }
}
