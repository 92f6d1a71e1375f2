/*
 * Stores notifications in an Active Objects table, one row per pair of context id and message id,
 * and reads them back as NotificationImpl values. Each public method runs its work in a
 * transaction. add updates the row for the pair or creates one, get and both getAll variants
 * convert rows through loadFrom, and ack deletes rows by the pair. Lists are sorted with
 * Notification.COMPARATOR before they are returned. add and get throw TooManyEntriesException if
 * they find more than one row for the same pair.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NotificationService.class)
public class AoBasedNotificationService implements NotificationService {

    private final ActiveObjects ao;
    /**
     * Where clause shared by add, get and ack; its two placeholders are bound in order, context id
     * first and then message id.
     */
    private static final String QUERY_STRING_FOR_UNIQUE = "CONTEXT_ID = ? AND MESSAGE_ID = ?";

    @Autowired
    public AoBasedNotificationService(@ComponentImport final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void add(@Nonnull final Notification notification) {
        // The lookup and the write run in one transaction, so find and the following update or
        // create happen together; add discards the lambda's return value.
        ao.executeInTransaction(() -> {
            final AoNotification[] existingList = ao.find(AoNotification.class,
                    Query.select().where(QUERY_STRING_FOR_UNIQUE,
                            notification.getContextId(), notification.getMessageId()));

            // With exactly one match the existing row's data, level and creation date are
            // overwritten instead of inserting a second row; the two ids stay as they are because
            // they already matched.
            if (existingList.length > 0) {
                if (existingList.length > 1) {
                    throw new TooManyEntriesException(notification.getContextId(), notification.getMessageId(), existingList.length);
                }
                final AoNotification existing = existingList[0];
                existing.setData(notification.getMessage());
                // The level is stored as text, and loadFrom turns it back with Level.valueOf, so
                // the stored text must be a value Level.valueOf accepts.
                existing.setLevel(String.valueOf(notification.getLevel()));
                existing.setCreationDate(notification.getCreatedAt());
                existing.save();
                return existing;
            }

            // No row exists for the pair yet, so all five columns are inserted; the column names
            // are the same ones the where clause queries.
            return ao.create(AoNotification.class,
                    new DBParam("LEVEL", String.valueOf(notification.getLevel())),
                    new DBParam("DATA", notification.getMessage()),
                    new DBParam("CONTEXT_ID", notification.getContextId()),
                    new DBParam("MESSAGE_ID", notification.getMessageId()),
                    new DBParam("CREATION_DATE", notification.getCreatedAt()));
        });
    }

    @Nullable
    @Override
    public Notification get(@Nonnull final String contextId, @Nonnull final String messageId) {
        return ao.executeInTransaction(() -> {
            final AoNotification[] existingList = ao.find(AoNotification.class,
                    Query.select().where(QUERY_STRING_FOR_UNIQUE, contextId, messageId));
            // Zero rows give null, exactly one row is converted, and more than one throws instead
            // of picking one.
            if (existingList.length == 0) {
                return null;
            } else if (existingList.length > 1) {
                throw new TooManyEntriesException(contextId, messageId, existingList.length);
            }

            return loadFrom(existingList[0]);
        });
    }

    @Override
    public List<Notification> getAll() {
        return ao.executeInTransaction(() -> {
            final List<Notification> ret = new ArrayList<>();
            // find with no query loads every row of the table, across all contexts.
            final AoNotification[] existingList = ao.find(AoNotification.class);

            for (final AoNotification current : existingList) {
                ret.add(loadFrom(current));
            }
            // Sorting happens in memory after conversion, so the order comes from COMPARATOR and
            // not from the order the database returns.
            ret.sort(Notification.COMPARATOR);
            return ret;
        });
    }

    @Override
    public List<Notification> getAll(final String contextId) {
        return ao.executeInTransaction(() -> {
            final List<Notification> ret = new ArrayList<>();

            // Matches on context id alone, so every message of that context is returned.
            final AoNotification[] existingList = ao.find(AoNotification.class,
                    Query.select().where("CONTEXT_ID = ?", contextId));
            for (final AoNotification current : existingList) {
                ret.add(loadFrom(current));
            }

            ret.sort(Notification.COMPARATOR);
            return ret;
        });
    }

    @Override
    public void ack(final String contextId, @Nonnull final String messageId) {
        // Deletes every row that matches the pair in one SQL statement; acknowledging a pair that
        // has no row deletes nothing and raises no error.
        ao.executeInTransaction(() -> ao.deleteWithSQL(AoNotification.class, QUERY_STRING_FOR_UNIQUE, contextId, messageId));
    }

    /**
     * Rebuilds a value object from a row; NotificationImpl's constructor rejects a row whose data,
     * level or ids come back null.
     */
    private static Notification loadFrom(final AoNotification aoNotification) {
        return new NotificationImpl(aoNotification.getData(),
                Notification.Level.valueOf(aoNotification.getLevel()),
                aoNotification.getMessageId(), aoNotification.getContextId(),
                aoNotification.getCreationDate());
    }

    /**
     * Unchecked, so it can be thrown from inside the transaction lambdas; the message reports the
     * row count and the pair.
     */
    private static class TooManyEntriesException extends RuntimeException {
        public TooManyEntriesException(final String contextId, final String messageId, final int count) {
            super("There are " + count + " entries for context-id " + contextId + " and messageId " + messageId);
        }
    }
}
