/*
 * Maps the ATLAS_USER_RESULT table: one success flag and JSON result per row, tied to a sync
 * status id. Entity supplies the row ID.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ATLAS_USER_RESULT")
public interface AoAtlasUserResult extends Entity {

    void setSyncStatusID(int id);

    int getSyncStatusID();

    void setSuccess(boolean success);

    boolean getSuccess();

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setResultJson(String result);

    String getResultJson();
}
