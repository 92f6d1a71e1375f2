/*
 * Active Objects entity in CONNECTOR_STORAGE holding key/value pairs scoped by an integer
 * connector id instead of a unique string id; values have unlimited length.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CONNECTOR_STORAGE")
public interface AoLegacyConnectorStorageElement extends Entity {

    @NotNull
    @Indexed
    String getKey();

    void setKey(String key);

    @Indexed
    int getConnectorId();

    void setConnectorId(int connectorId);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);

}
