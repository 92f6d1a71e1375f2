/*
 * Gives scripts a small set of sync operations: it passes user data to a SyncFunction, and it
 * reports failures and log lines to a SyncStatusFacade using this class's logger. No state is held
 * beyond these two collaborators.
 */
package de.priritor.usersync.builtin.groovyconnector;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncWrapper {
    private static final Logger logger = LoggerFactory.getLogger(SyncWrapper.class);
    @Nonnull private final SyncFunction syncFunction;
    @Nonnull private final SyncStatusFacade syncStatusFacade;

    public SyncWrapper(
            @Nonnull SyncFunction syncFunction,
            @Nonnull SyncStatusFacade syncStatusFacade) {
        this.syncFunction = syncFunction;
        this.syncStatusFacade = syncStatusFacade;
    }

    @Nonnull
    public SyncFunction getSyncFunction() {
        return syncFunction;
    }

    public void syncUser(StructuredData userData) {
        // Converts the data to its map form before passing it on, whereas apply below passes a
        // MapStructuredData without conversion.
        syncFunction.accept(userData.asMap());
    }

    @Nonnull
    public SyncStatusFacade getSyncStatusFacade() {
        return syncStatusFacade;
    }

    @Nullable
    public SyncStatus getSyncStatus() {
        // Asks the facade each time instead of caching the status, so this may return null.
        return getSyncStatusFacade().getSyncStatus();
    }

    public void fail(String message) {
        this.syncStatusFacade.fail(message, logger);
    }

    public void apply(MapStructuredData userAttributes) {
        this.syncFunction.accept(userAttributes);
    }

    public void log(Object message) {
        // Defaults to INFO and this class's logger.
        this.log(message, SyncStatusFacade.LogLevel.INFO, logger);
    }

    public void log(Object message, SyncStatusFacade.LogLevel logLevel, Logger logger) {
        // The message is turned into a string with toString, so a null message throws a
        // NullPointerException.
        this.syncStatusFacade.add(message.toString(), logLevel, logger);
    }
}
