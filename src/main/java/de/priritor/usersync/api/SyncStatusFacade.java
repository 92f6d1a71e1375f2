/*
 * Declares the handle through which sync code reports to a SyncStatus. It covers failures and
 * partial failures with an optional exception, code and key/value, logged messages at a chosen
 * level, filtered users and per-user results, plus cancellation checks and status-message updates.
 * SyncStatus.facade() wraps a given status, while nullFacade() builds one without a status, which
 * is why getSyncStatus may return null.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public interface SyncStatusFacade extends CancelHandle {
    enum LogLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG;
    }

    /**
     * Uses the no-argument SyncStatusFacadeImpl constructor, so no SyncStatus is attached.
     */
    static SyncStatusFacade nullFacade() {
        return new SyncStatusFacadeImpl();
    }

    @Nullable
    SyncStatus getSyncStatus();

    int getId();

    void fail(@Nonnull String message, @Nonnull Logger logger);

    void fail(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger);

    void fail(@Nonnull Exception exception, @Nonnull Logger logger);

    void fail(@Nonnull String message, int code, @Nullable String key, @Nullable String value, Logger logger);

    void fail(@Nonnull String message, @Nullable Exception exception,
              int code, @Nullable String key, @Nullable String value,
              @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, int code, @Nullable String key, @Nullable String value, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nullable Exception exception,
                       int code, @Nullable String key, @Nullable String value,
                       @Nonnull Logger logger);

    void add(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel level, @Nonnull Logger logger);

    void add(@Nonnull String message, @Nonnull LogLevel level, @Nonnull Logger logger);

    /**
     * SyncStatus.cancel only sets a CANCELLING marker, so a cancellation takes effect only where
     * running code calls a check like this one.
     */
    void checkCancel();

    /**
     * As checkCancel, then tells the cluster that the run is still alive.
     */
    void checkCancelAndSendHeartbeat();

    void addFiltered();

    /**
     * Per-user results arrive either as a bare AtlasUserResult or as a SyncUserResult that also
     * carries transformation results and a message.
     */
    void add(@Nonnull AtlasUserResult result);

    void add(@Nonnull SyncUserResult result);

    boolean isNullFacade();

    void setResultFilePath(String resultFilePath);

    boolean isRunning();

    void setStatusMessage(@Nonnull String statusMessage);

    void clearStatusMessage();

}
