/*
 * Maps the SYNC_STATUS_DATA table: one row per sync run of a connector. Each row holds its status
 * and result text, its creation and last-modified times, the cluster node, counters of added,
 * updated, deleted, unchanged, failed and filtered items, an optional result file path, and linked
 * message rows.
 */
package de.priritor.usersync.impl;

import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS_DATA")
public interface AoSyncStatus extends RawEntity<Integer> {


    /**
     * Auto-increment integer primary key in column ID.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    int getID();


    /**
     * Active Objects loads the message rows that point back to this status record.
     */
    @OneToMany
    public AoSyncStatusMessage[] getAoSyncStatusMessages();


    /**
     * Unlimited length, unlike the required status and result columns.
     */
    @StringLength(StringLength.UNLIMITED)
    String getStatusMsg();

    void setStatusMsg(String msg);

    @NotNull
    String getStatus();

    void setStatus(String status);

    @NotNull
    String getResult();

    void setResult(String result);


    @NotNull
    int getConnectorId();

    void setConnectorId(int connector);

    @NotNull
    long getCreatedTime();

    void setCreatedTime(long createdTime);

    @NotNull
    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);


    @NotNull
    String getClusterNode();


    /**
     * Per-run item counters. They carry no NotNull annotation, unlike the timestamps and connector
     * id.
     */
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

    String getResultFilePath();

    void setResultFilePath(String resultFilePath);

}
