/*
 * Stores notifications in the Active Objects NOTIFICATION table and treats the pair of context id
 * and message id as the key of a row. add and get both look rows up by that pair: add updates the
 * single match or creates a row, and get converts the single match through loadFrom or returns
 * null. If more than one row shares the pair, both throw TooManyEntriesException. The getAll
 * variants convert every row, or every row of one context, and sort the result. ack deletes by the
 * pair, and each operation runs in its own ao transaction.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(NotificationService.class)
public class AoBasedNotificationService implements NotificationService {

  private final ActiveObjects ao;
  /**
   * Where clause shared by add, get and ack; its two placeholders bind the context id first, then
   * the message id.
   */
  private static final String QUERY_STRING_FOR_UNIQUE = "CONTEXT_ID = ? AND MESSAGE_ID = ?";

  @Inject
  public AoBasedNotificationService(@ComponentImport ActiveObjects ao) {

    this.ao = ao;
  }

  @Override
  public void add(@Nonnull Notification notification) {

    // Lookup and write run in one transaction so the check for an existing row and the update or
    // create are applied together; the entity returned by the lambda is discarded.
    ao.executeInTransaction(
        () -> {
          AoNotification[] existingList =
              ao.find(
                  AoNotification.class,
                  Query.select()
                      .where(
                          QUERY_STRING_FOR_UNIQUE,
                          notification.getContextId(),
                          notification.getMessageId()));

          // On the update path, message, level and creation date are overwritten; context id and
          // message id are left as they are because the row was found by them.
          if (existingList.length > 0) {
            if (existingList.length > 1) {
              // Duplicates abort the transaction with an unchecked exception instead of picking
              // one of the rows.
              throw new TooManyEntriesException(
                  notification.getContextId(), notification.getMessageId(), existingList.length);
            }
            AoNotification existing = existingList[0];
            existing.setData(notification.getMessage());
            // The level is stored as its string form, which loadFrom parses back with
            // Level.valueOf, so the two conversions must stay in step.
            existing.setLevel(String.valueOf(notification.getLevel()));
            existing.setCreationDate(notification.getCreatedAt());
            existing.save();
            return existing;
          } else {
            // The DBParam names must match the column names of the AoNotification getters; the
            // returned entity is the lambda's result.
            return ao.create(
                AoNotification.class,
                new DBParam[] {
                  new DBParam("LEVEL", String.valueOf(notification.getLevel())),
                  new DBParam("DATA", notification.getMessage()),
                  new DBParam("CONTEXT_ID", notification.getContextId()),
                  new DBParam("MESSAGE_ID", notification.getMessageId()),
                  new DBParam("CREATION_DATE", notification.getCreatedAt())
                });
          }
        });
  }

  @Nullable
  @Override
  public Notification get(@Nonnull String contextId, @Nonnull String messageId) {

    return ao.executeInTransaction(
        () -> {
          AoNotification[] existingList =
              ao.find(
                  AoNotification.class,
                  Query.select().where(QUERY_STRING_FOR_UNIQUE, contextId, messageId));

          // No matching row gives null, as the @Nullable return allows.
          if (existingList.length == 0) {
            return null;
          }
          if (existingList.length > 1) {
            throw new TooManyEntriesException(contextId, messageId, existingList.length);
          }
          AoNotification existing = existingList[0];
          return loadFrom(existing);
        });
  }

  @Override
  public List<Notification> getAll() {

    return ao.executeInTransaction(
        () -> {
          List<Notification> ret = new ArrayList<>();
          // find without a query loads every notification row, regardless of context.
          AoNotification[] existingList = ao.find(AoNotification.class);
          for (AoNotification current : existingList) {
            ret.add(loadFrom(current));
          }
          // Order comes from Notification.COMPARATOR after conversion, not from the database.
          ret.sort(Notification.COMPARATOR);
          return ret;
        });
  }

  @Override
  public List<Notification> getAll(String contextId) {

    return ao.executeInTransaction(
        () -> {
          List<Notification> ret = new ArrayList<>();
          // Filters on context id alone, so any number of rows may match.
          AoNotification[] existingList =
              ao.find(AoNotification.class, Query.select().where("CONTEXT_ID = ?", contextId));
          for (AoNotification current : existingList) {
            ret.add(loadFrom(current));
          }
          ret.sort(Notification.COMPARATOR);
          return ret;
        });
  }

  @Override
  public void ack(String contextId, @Nonnull String messageId) {

    // deleteWithSQL removes every row matching the pair, duplicates included; when none match,
    // nothing happens and no error is raised.
    ao.executeInTransaction(
        () -> ao.deleteWithSQL(AoNotification.class, QUERY_STRING_FOR_UNIQUE, contextId, messageId));
  }

  /**
   * Level.valueOf throws IllegalArgumentException if the stored level string names no Level
   * constant.
   */
  private static Notification loadFrom(AoNotification aoNotification) {

    return new NotificationImpl(
        aoNotification.getData(),
        Notification.Level.valueOf(aoNotification.getLevel()),
        aoNotification.getMessageId(),
        aoNotification.getContextId(),
        aoNotification.getCreationDate());
  }

  /**
   * Unchecked, so it aborts the surrounding transaction. For 2 rows the message reads "There are 2
   * entries for context-id c1 and messageId m1".
   */
  private static class TooManyEntriesException extends RuntimeException {

    public TooManyEntriesException(String contextId, String messageId, int count) {

      super(
          "There are "
              + count
              + " entries for context-id "
              + contextId
              + " and messageId "
              + messageId);
    }
  }
}
