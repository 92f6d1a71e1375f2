/*
 * Declares storage for Notification objects keyed by context id and message id. It supports lookup
 * of one notification (the result may be null), listing all or per context, and acknowledgement.
 */
package de.priritor.usersync.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

public interface NotificationService {

    void add(@Nonnull final Notification notification);

    @Nullable
    Notification get(final @Nonnull String contextId, final @Nonnull String messageId);

    List<Notification> getAll();

    List<Notification> getAll(final String contextId);

    void ack(final String contextId, final @Nonnull String messageId);

}
