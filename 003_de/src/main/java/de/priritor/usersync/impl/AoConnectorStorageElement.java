package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONNECTOR_STORAGE")
public interface AoConnectorStorageElement extends Entity {

    /**
     * Key lookups are indexed; one connector can own many key/value rows.
     */
    @NotNull
    @Indexed
    String getKey();

    void setKey(final String key);

    /**
     * Indexed so that all rows of one connector can be fetched or deleted together.
     */
    @Indexed
    int getConnectorId();

    void setConnectorId(int connectorId);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(final String value);

}
