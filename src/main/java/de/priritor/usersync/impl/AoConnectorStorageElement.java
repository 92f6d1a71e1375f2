/*
 * Active Objects entity in CONN_STORAGE_DATA holding key/value pairs scoped to a connector by its
 * unique string id; the key is required and indexed, and the value is unbounded.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONN_STORAGE_DATA")
public interface AoConnectorStorageElement extends Entity {

    @NotNull
    @Indexed
    String getKey();

    void setKey(String key);

    @Indexed
    @StringLength(255)
    String getConnUID();

    void setConnUID(String connUID);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);

}
