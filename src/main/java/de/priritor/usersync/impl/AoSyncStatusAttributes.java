/*
 * Entity keyed by the sync status id instead of a generated id; it holds the simulate and
 * scheduled flags of a sync status.
 */
package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Table("SYNC_STATUS_ATTR")
public interface AoSyncStatusAttributes extends RawEntity<Integer> {
  @NotNull
  @PrimaryKey("SYNC_STATUS_ID")
  int getSyncStatusId();

  boolean isSimulate();

  boolean isScheduled();
}
