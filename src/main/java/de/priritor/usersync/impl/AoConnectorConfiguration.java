/*
 * Active Objects entity for a stored connector configuration in table CONN_CFG, keyed by an
 * auto-incremented integer ID. Each row carries a required unique id, a required connector class
 * name, the configuration text and a sanitized copy of it, a last-updated timestamp, a new flag
 * and a config version.
 */
package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONN_CFG")
public interface AoConnectorConfiguration extends RawEntity<Integer> {

    @PrimaryKey("ID")
    @AutoIncrement
    int getId();

    @NotNull
    @Indexed
    @StringLength(255)
    String getUniqueId();

    void setUniqueId(String uniqueId);

    @StringLength(255)
    String getName();

    /**
     * Active Objects applies schema annotations placed on a setter to the column it shares with
     * the matching getter, here getClassName.
     */
    @NotNull
    @StringLength(255)
    void setClassName(String className);

    String getClassName();

    /**
     * Unlimited length lets the configuration text exceed the 255 characters used for the other
     * string columns.
     */
    @StringLength(StringLength.UNLIMITED)
    void setConfigurationString(String configurationString);

    String getConfigurationString();

    @StringLength(StringLength.UNLIMITED)
    void setSanitizedConfigurationString(String sanitizedConfigurationString);

    String getSanitizedConfigurationString();

    @NotNull
    long getLastUpdated();

    void setLastUpdated(long lastUpdated);

    boolean isNew();

    void setNew(boolean isNew);

    @NotNull
    int getConfigVersion();

    void setConfigVersion(int configVersion);
}
