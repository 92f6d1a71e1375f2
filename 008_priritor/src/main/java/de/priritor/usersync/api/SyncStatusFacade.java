package de.priritor.usersync.api;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * <p>SyncStatusFacade interface.</p>
 *
 */
public interface SyncStatusFacade extends CancelHandle {

    /**
     * <p>nullFacade.</p>
     *
     * @return a {@link SyncStatusFacade} object.
     */
    public static SyncStatusFacade nullFacade() {
        // Returns a facade with no backing SyncStatus, so callers can report without null checks;
        // getSyncStatus then gives null and isNullFacade tells the two cases apart.
        return new SyncStatusFacadeImpl();
    }

    /**
     * <p>getSyncStatus.</p>
     *
     * @return a {@link SyncStatus} object.
     */
    @Nullable
    SyncStatus getSyncStatus();

    /**
     * <p>getId.</p>
     *
     * @return a int.
     */
    int getId();

    /**
     * <p>fail.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void fail(@Nonnull final String msg, @Nonnull final Logger logger);

    /**
     * <p>fail.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param e a {@link java.lang.Exception} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void fail(@Nonnull final String msg, @Nonnull final Exception e, @Nonnull final Logger logger);

    /**
     * <p>fail.</p>
     *
     * @param e a {@link java.lang.Exception} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void fail(@Nonnull final Exception e, @Nonnull final Logger logger);

    /**
     * <p>fail.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param code a int.
     * @param type a {@link java.lang.String} object.
     * @param hint a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void fail(@Nonnull final String msg, final int code, @Nullable final String type, @Nullable final String hint,
              final Logger logger);

    /**
     * <p>fail.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param e a {@link java.lang.Exception} object.
     * @param code a int.
     * @param type a {@link java.lang.String} object.
     * @param hint a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void fail(@Nonnull final String msg, @Nullable final Exception e, final int code, @Nullable final String type,
              @Nullable final String hint, @Nonnull final Logger logger);

    /**
     * <p>failPartially.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void failPartially(@Nonnull final String msg, @Nonnull final Logger logger);

    /**
     * <p>failPartially.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param e a {@link java.lang.Exception} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void failPartially(@Nonnull final String msg, @Nonnull final Exception e, @Nonnull final Logger logger);

    /**
     * <p>failPartially.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param code a int.
     * @param type a {@link java.lang.String} object.
     * @param hint a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void failPartially(@Nonnull final String msg, final int code, @Nullable final String type,
                       @Nullable final String hint, @Nonnull final Logger logger);

    /**
     * <p>failPartially.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param e a {@link java.lang.Exception} object.
     * @param code a int.
     * @param type a {@link java.lang.String} object.
     * @param hint a {@link java.lang.String} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void failPartially(@Nonnull final String msg, @Nullable final Exception e, final int code,
                       @Nullable final String type, @Nullable final String hint, @Nonnull final Logger logger);

    /**
     * <p>add.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param e a {@link java.lang.Throwable} object.
     * @param logLevel a {@link LogLevel} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void add(@Nonnull final String msg, @Nullable final Throwable e, @Nonnull final LogLevel logLevel, @Nonnull final Logger logger);

    /**
     * <p>add.</p>
     *
     * @param msg a {@link java.lang.String} object.
     * @param logLevel a {@link LogLevel} object.
     * @param logger a {@link org.slf4j.Logger} object.
     */
    void add(@Nonnull final String msg, @Nonnull final LogLevel logLevel, @Nonnull final Logger logger);

    /**
     * <p>checkCancelAndSendHeartbeat.</p>
     */
    void checkCancelAndSendHeartbeat();

    /**
     * <p>addFiltered.</p>
     */
    void addFiltered();

    /**
     * <p>add.</p>
     *
     * @param lastSyncResult a {@link de.priritor.atlasuser.api.user.AtlasUserResult} object.
     */
    void add(@Nonnull final AtlasUserResult lastSyncResult);

    /**
     * <p>add.</p>
     *
     * @param lastSyncUserResult a {@link SyncUserResult} object.
     */
    void add(@Nonnull final SyncUserResult lastSyncUserResult);

    /**
     * <p>isNullFacade.</p>
     *
     * @return a boolean.
     */
    boolean isNullFacade();

    /**
     * <p>setResultFilePath.</p>
     *
     * @param fileName a {@link java.lang.String} object.
     */
    void setResultFilePath(final String fileName);

    /**
     * <p>isRunning.</p>
     *
     * @return a boolean.
     */
    boolean isRunning();

    /**
     * <p>setStatusMessage.</p>
     *
     * @param s a {@link java.lang.String} object.
     */
    void setStatusMessage(@Nonnull String s);

    /**
     * <p>clearStatusMessage.</p>
     */
    void clearStatusMessage();

    /**
     * LogLevel enumeration.
     */
    enum LogLevel {ERROR, WARN, INFO, DEBUG}
}
