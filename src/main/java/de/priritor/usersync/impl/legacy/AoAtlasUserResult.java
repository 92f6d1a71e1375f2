/*
 * Active Objects entity for ATLAS_USER_RESULT: each row holds a sync status id, a success flag and
 * a non-null JSON result of unlimited length.
 */
package de.priritor.usersync.impl.legacy;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("ATLAS_USER_RESULT")
public interface AoAtlasUserResult extends Entity
{

  void setSyncStatusID(int syncStatusID);

  int getSyncStatusID();

  void setSuccess(boolean success);

  boolean getSuccess();

  @NotNull
  @StringLength(StringLength.UNLIMITED)
  void setResultJson(String resultJson);

  String getResultJson();

}
