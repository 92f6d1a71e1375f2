/*
 * Reporting surface for a running sync. The fail and failPartially overloads record a failure with
 * a message and optionally an exception or a response code, body and method. The add overloads log
 * messages at a chosen level or record user results, and checkCancel and addFiltered cover
 * cancellation and filtering.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public interface SyncStatusFacade {

    enum LogLevel {
        ERROR, WARN, INFO, DEBUG
    }

    /**
     * Builds an implementation with no backing SyncStatus, unlike SyncStatus.facade(), which wraps
     * one.
     */
    static SyncStatusFacade nullFacade() {
        return new SyncStatusFacadeImpl();
    }

    void fail(@Nonnull final String statusMessage, @Nonnull final Logger logger);

    void fail(@Nonnull final String statusMessage, @Nonnull final Exception throwable, @Nonnull final Logger logger);

    void fail(@Nonnull final Exception throwable, @Nonnull final Logger logger);

    /**
     * This overload and the two longer ones also carry a response code, body and method for
     * responses that failed.
     */
    void fail(@Nonnull final String statusMessage, final int responseCode, @Nonnull final String body, @Nullable final String method, final Logger logger);

    void fail(@Nonnull final String statusMessage, @Nullable final Exception throwable, final int responseCode,
            @Nullable final String body, @Nullable final String method, @Nonnull final Logger logger);

    void failPartially(@Nonnull final String statusMessage, @Nonnull final Logger logger);

    void failPartially(@Nonnull final String statusMessage, @Nonnull final Exception throwable, @Nonnull final Logger logger);

    void failPartially(@Nonnull final String statusMessage, final int responseCode, @Nonnull final String body, @Nullable final String method, @Nonnull final Logger logger);

    void failPartially(@Nonnull final String statusMessage, @Nullable final Exception throwable, final int responseCode,
            @Nullable final String body, @Nullable final String method, @Nonnull final Logger logger);

    /**
     * The Throwable overload takes any Throwable; the fail variants accept only Exception.
     */
    void add(@Nonnull final String msg, @Nullable final Throwable throwable, @Nonnull final LogLevel level, @Nonnull final Logger logger);

    void add(@Nonnull final String msg, @Nonnull final LogLevel level, @Nonnull final Logger logger);

    void checkCancel();

    void addFiltered();

    void add(@Nonnull final AtlasUserResult result);

    boolean isNullFacade();

    void setResultFilePath(String path);

}
