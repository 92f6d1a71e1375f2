/*
 * Active Objects entity for table SYNC_USER_RESULT, holding one stored sync result per row: an int
 * sync status id, a success flag, an indexed operation name of at most 15 characters, and a
 * required result JSON of unlimited length.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_USER_RESULT")
public interface AoSyncUserResult extends Entity {

    void setSyncStatusID(int syncStatusID);
    int getSyncStatusID();

    void setSuccess(boolean success);
    boolean getSuccess();

    @Indexed
    @StringLength(15)
    void setOperation(String operation);
    String getOperation();

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setResultJson(String resultJson);
    String getResultJson();
}
