/*
 * Active Objects mapping of SYNC_STATUS. Each row records a connector id, status and result
 * strings, an optional message, created and modified times, a cluster node, and six integer
 * counters for added, updated, deleted, not modified, failed and filtered entries. Its messages
 * are SYNC_STATUS_MSG rows that point back to it.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS")
public interface LegacyAoSyncStatus extends RawEntity<Integer> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    int getID();

    /**
     * OneToMany is filled from the back-reference in LegacyAoSyncStatusMessage, so a message is
     * linked by setting its status, not through this array.
     */
    @OneToMany
    LegacyAoSyncStatusMessage[] getAoSyncStatusMessages();

    @StringLength(StringLength.UNLIMITED)
    String getStatusMsg();

    void setStatusMsg(String message);

    @NotNull
    String getStatus();

    void setStatus(String status);

    @NotNull
    String getResult();

    void setResult(String result);

    @NotNull
    int getConnectorId();

    void setConnectorId(int id);

    @NotNull
    long getCreatedTime();

    void setCreatedTime(long createdTime);

    @NotNull
    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);

    @NotNull
    String getClusterNode();

    int getAdded();

    void setAdded(int added);

    int getUpdated();

    void setUpdated(int updated);

    int getDeleted();

    void setDeleted(int deleted);

    int getNotModified();

    void setNotModified(int notModified);

    int getFailed();

    void setFailed(int failed);

    int getFiltered();

    void setFiltered(int filtered);
}
