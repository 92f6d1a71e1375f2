/*
 * Defines a timestamped message with a level and two ids. Static factories build connector-scoped
 * notifications through NotificationImpl, and a shared comparator orders notifications newest
 * first.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.impl.NotificationImpl;

import jakarta.annotation.Nonnull;

import java.util.Comparator;
import java.util.UUID;

public interface Notification {

    enum Level {
        INFO, WARNING, ERROR
    }

    String ID_PREFIX_CONNECTOR = "CON";

    static Notification createForConnector(final @Nonnull String message, final @Nonnull Level level, final @Nonnull String msgId, final String connectorUID) {
        // The context id is the prefix joined to the connector uid, so uid abc gives CONabc; a
        // null uid yields CONnull through string concatenation.
        return new NotificationImpl(message, level, msgId, ID_PREFIX_CONNECTOR + connectorUID);
    }

    static Notification createForConnector(final @Nonnull String message, final @Nonnull Level level, final String connectorUID) {
        return new NotificationImpl(message, level, generateMessageId(), ID_PREFIX_CONNECTOR + connectorUID);
    }

    static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    String getMessage();

    Level getLevel();

    String getMessageId();

    String getContextId();

    long getCreatedAt();

    default String getAppearance() {
        // INFO has no case of its own and falls to the default branch, as would any level added
        // later.
        switch (getLevel()) {
            case ERROR:
                return "error";
            case WARNING:
                return "warning";
            default:
                return "info";

        }
    }

    NotificationComparator COMPARATOR = new NotificationComparator();

    class NotificationComparator implements Comparator<Notification> {

        @Override
        public int compare(final Notification o1, final Notification o2) {
            // The arguments are swapped so the sort is descending: createdAt 200 comes before 100.
            return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
        }

    }

}
