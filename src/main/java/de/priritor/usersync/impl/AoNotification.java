/*
 * Active Objects entity for one notification. AoBasedNotificationService locates a row by its
 * context id and message id together. The level is kept as a string and the creation date as a
 * long.
 */
package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("NOTIFICATION")
public interface AoNotification extends Entity {

  String getLevel();

  void setLevel(String level);

  String getContextId();

  void setContextId(String contextId);

  /**
   * Message ids are limited to 100 characters, while the message data has no length limit.
   */
  @StringLength(100)
  String getMessageId();

  void setMessageId(String messageId);

  @StringLength(StringLength.UNLIMITED)
  String getData();

  void setData(String data);

  long getCreationDate();

  void setCreationDate(long creationDate);
}
