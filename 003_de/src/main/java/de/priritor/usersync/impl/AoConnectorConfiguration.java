/*
 * Maps the CONN_CONFIG table for Active Objects. Each row holds one connector's implementing class
 * name, its full and sanitized configuration strings, a last-updated time and a new flag, keyed by
 * an auto-increment integer ID.
 */
package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONN_CONFIG")
public interface AoConnectorConfiguration extends RawEntity<Integer> {

    @PrimaryKey("ID")
    @AutoIncrement
    int getId();

    @StringLength(255)
    String getName();

    @StringLength(255)
    @NotNull
    void setClassName(String className);

    String getClassName();

    @StringLength(value = StringLength.UNLIMITED)
    void setConfigurationString(String configurationString);

    String getConfigurationString();

    @StringLength(value = StringLength.UNLIMITED)
    void setSanitizedConfigurationString(String sanitizedConfigurationString);

    String getSanitizedConfigurationString();


    @NotNull
    long getLastUpdated();

    void setLastUpdated(long lastUpdated);


    /**
     * Boolean flag column, read with isNew and written with setNew.
     */
    boolean isNew();

    void setNew(boolean isNew);
}
