/*
 * Declares two connector-bound event callbacks: one that takes a SyncStatus, and one for a user
 * update, where the AtlasUserResult may be null.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.spi.Connector;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public interface LinchpinEventSender {

    void sendSyncHappenedEvent(@Nonnull final SyncStatus syncStatus, @Nonnull final Connector<?> connector);

    void sendUserUpdatedEvent(@Nullable final AtlasUserResult atlasUserResult, @Nonnull final Connector<?> connector);

}
