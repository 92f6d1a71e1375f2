/*
 * Active Objects mapping of CONN_CONFIG. It stores a connector's class name, its configuration as
 * raw and sanitized strings, a last-updated value, a new flag and a migration target id. The
 * auto-incremented integer ID is the primary key.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONN_CONFIG")
public interface LegacyAoConnectorConfiguration extends RawEntity<Integer>
{
    @PrimaryKey("ID")
    @AutoIncrement
    int getId();

    @StringLength(255)
    String getName();

    @NotNull
    @StringLength(255)
    void setClassName(String className);

    String getClassName();
    
    /**
     * Both configuration strings have unlimited length, while the name, class name and migration
     * target are capped at 255 characters.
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

    @StringLength(255)
    String getMigToUID();

    void setMigToUID(String migToUID);
}
