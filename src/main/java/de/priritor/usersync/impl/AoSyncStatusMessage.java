/*
 * Active Objects entity in SYNC_STATUS_MSG_DATA storing one required message text of unlimited
 * length, linked to the AoSyncStatus that lists it.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS_MSG_DATA")
public interface AoSyncStatusMessage extends Entity {
    AoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(AoSyncStatus status);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setMessage(String msg);

    String getMessage();
}
