/*
 * Active Objects entity in SYNC_STATUS_DATA recording one synchronization run, tied to a connector
 * both by integer id and by indexed unique id. It holds status and result strings, a free-text
 * status message, created and modified timestamps, the cluster node, counters for added, updated,
 * deleted, unchanged, failed and filtered entries, and a result file path.
 */
package de.priritor.usersync.impl;

import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS_DATA")
public interface AoSyncStatus extends RawEntity<Integer> {
    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    int getID();

    /**
     * Active Objects fills this array from the AoSyncStatus reference held by each
     * AoSyncStatusMessage row.
     */
    @OneToMany
    AoSyncStatusMessage[] getAoSyncStatusMessages();

    @StringLength(StringLength.UNLIMITED)
    String getStatusMsg();

    void setStatusMsg(String value);

    @NotNull
    String getStatus();

    void setStatus(String value);

    @NotNull
    String getResult();

    void setResult(String value);

    @NotNull
    int getConnectorId();

    void setConnectorId(int value);

    @Indexed
    @StringLength(255)
    String getConnUID();

    void setConnUID(String value);

    @NotNull
    long getCreatedTime();

    void setCreatedTime(long value);

    @NotNull
    long getLastModifiedTime();

    void setLastModifiedTime(long value);

    @NotNull
    String getClusterNode();

    int getAdded();

    void setAdded(int value);

    int getUpdated();

    void setUpdated(int value);

    int getDeleted();

    void setDeleted(int value);

    int getNotModified();

    void setNotModified(int value);

    int getFailed();

    void setFailed(int value);

    int getFiltered();

    void setFiltered(int value);

    String getResultFilePath();

    void setResultFilePath(String resultFilePath);
}
