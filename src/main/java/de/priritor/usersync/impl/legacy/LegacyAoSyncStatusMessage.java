/*
 * Active Objects mapping of SYNC_STATUS_MSG: each row holds one non-null message of unlimited
 * length and a reference to the LegacyAoSyncStatus whose message array it appears in.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS_MSG")
public interface LegacyAoSyncStatusMessage extends Entity {

    LegacyAoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(LegacyAoSyncStatus status);

    @NotNull
    @StringLength(StringLength.UNLIMITED)
    void setMessage(String message);

    public String getMessage();
}
