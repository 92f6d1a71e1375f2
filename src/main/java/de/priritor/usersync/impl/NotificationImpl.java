/*
 * Immutable value object holding a notification's text, level, message id, context id and creation
 * time. The four-argument constructor stamps the current time, and the five-argument one takes a
 * stored time, as used when rows are read back. equals and hashCode compare level, message,
 * message id and context id but leave out createdAt, so two notifications that differ only in time
 * are equal.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.Notification;

import java.util.Objects;

import javax.annotation.Nonnull;

public class NotificationImpl implements Notification {

    private final Level level;
    private final String message;
    private final String messageId;
    private final String contextId;
    /**
     * Milliseconds since the epoch, as produced by System.currentTimeMillis in the shorter
     * constructor.
     */
    private final long createdAt;

    public NotificationImpl(@Nonnull final String message, @Nonnull final Level level, @Nonnull final String messageId,
                            @Nonnull final String contextId) {
        this(message, level, messageId, contextId, System.currentTimeMillis());
    }

    public NotificationImpl(@Nonnull final String message, @Nonnull final Level level, @Nonnull final String messageId,
                            @Nonnull final String contextId, final long createdAt) {
        // Each requireNonNull enforces @Nonnull at runtime, so a null argument throws
        // NullPointerException here and never reaches equals or hashCode.
        this.messageId = Objects.requireNonNull(messageId);
        this.level = Objects.requireNonNull(level);
        this.message = Objects.requireNonNull(message);
        this.contextId = Objects.requireNonNull(contextId);
        this.createdAt = createdAt;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getContextId() {
        return contextId;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NotificationImpl that = (NotificationImpl) o;
        // createdAt is left out, which keeps equality consistent with hashCode, since hashCode
        // omits it too.
        return Objects.equals(contextId, that.contextId)
                && level == that.level
                && message.equals(that.message)
                && messageId.equals(that.messageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, message, messageId, contextId);
    }
}
