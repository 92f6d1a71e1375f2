/*
 * Active Objects entity with one row per processed user, linked to its sync by the sync status id.
 * Each row holds the success flag, the operation and the full result as JSON. Username, email,
 * display name and foreign id are also stored as separate columns, each in its initial, input and
 * resulting form.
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

  /**
   * The operation column is indexed and holds at most 15 characters, so stored operation names
   * must fit within that.
   */
  @StringLength(15)
  @Indexed
  void setOperation(String operation);

  String getOperation();

  /**
   * The result JSON is required and has no length limit.
   */
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  void setResultJson(String resultJson);

  String getResultJson();

  /**
   * This and the other user columns below each hold up to 255 characters.
   */
  @StringLength(255)
  String getInitialUsername();

  void setInitialUsername(String initialUsername);

  @StringLength(255)
  String getInputUsername();

  void setInputUsername(String inputUsername);

  @StringLength(255)
  String getResultingUsername();

  void setResultingUsername(String resultingUsername);

  @StringLength(255)
  String getInitialEmail();

  void setInitialEmail(String initialEmail);

  @StringLength(255)
  String getInputEmail();

  void setInputEmail(String inputEmail);

  @StringLength(255)
  String getResultingEmail();

  void setResultingEmail(String resultingEmail);

  @StringLength(255)
  String getInitialDisplayname();

  void setInitialDisplayname(String initialDisplayname);

  @StringLength(255)
  String getInputDisplayname();

  void setInputDisplayname(String inputDisplayname);

  @StringLength(255)
  String getResultingDisplayname();

  void setResultingDisplayname(String resultingDisplayname);

  @StringLength(255)
  String getInputForeignId();

  void setInputForeignId(String inputForeignId);

  @StringLength(255)
  String getInitialForeignId();

  void setInitialForeignId(String initialForeignId);

  @StringLength(255)
  String getResultingForeignId();

  void setResultingForeignId(String resultingForeignId);
}
