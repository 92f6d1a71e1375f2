/*
 * Wraps a SyncStatus so sync code can report progress, messages and failures without checking
 * whether a status exists. Built with null, which is what the no-argument constructor does, it
 * acts as a null facade: changes to the status are skipped, messages still go to the given logger,
 * and isRunning reports true. Every fail and failPartially overload passes on to its six-argument
 * form, where a statusCode of -1 means there is no HTTP response. Those forms record text through
 * add, which writes to the status and logs. checkCancel lets long loops stop by throwing
 * SyncCanceledException.
 */
package de.priritor.usersync.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.SyncCanceledException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SyncStatusFacadeImpl implements SyncStatusFacade {

    private static final String JSON_KEY_ERROR_DESCRIPTION = "error_description";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_ERROR_SUMMARY = "errorSummary";
    private final SyncStatus syncStatus;

    public SyncStatusFacadeImpl() {
        this(null);
    }

    /**
     * Requires a status to be present, because the id is read without a null check.
     */
    @Override
    public int getId() {
        return syncStatus.getId();
    }

    public SyncStatusFacadeImpl(@Nullable final SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    @Nullable
    @Override
    public SyncStatus getSyncStatus() {
        return syncStatus;
    }


    @Override
    public void fail(@Nonnull final String message, @Nonnull final Logger logger) {
        // Passing -1 as the status code means no HTTP response is involved, which selects the
        // plain-message path in the six-argument fail.
        fail(message, null, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final String message, @Nonnull final Exception exception, @Nonnull final Logger logger) {
        fail(message, exception, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final Exception exception, @Nonnull final Logger logger) {
        // Uses the exception's own text as the message; add then appends " because: " and that
        // same text when it is non-empty.
        fail(exception.getMessage(), exception, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final String message, final int statusCode, @Nullable final String statusText,
                     @Nullable final String body,
                     final Logger logger) {
        fail(message, null, statusCode, statusText, body, logger);
    }

    @Override
    public void fail(@Nonnull final String message, @Nullable final Exception exception, final int statusCode,
                     @Nullable final String statusText, @Nullable final String body, @Nonnull final Logger logger) {
        // With -1 the message is recorded once; any other code goes through the private add, which
        // logs the status and pulls details out of the response body.
        if (statusCode == -1) {
            add(message, exception, LogLevel.ERROR, logger);
        } else {
            add(message, statusCode, statusText, body, exception, logger);
        }
        // Failing is final: the result is set to FAILED and the status to DONE, so a later
        // checkCancel throws SyncCanceledException carrying DONE.
        if (syncStatus != null) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.setStatus(Task.Status.DONE);
        }
    }

    @Override
    public void failPartially(@Nonnull final String message, @Nonnull final Logger logger) {
        failPartially(message, null, -1, null, null, logger);
    }

    @Override
    public void failPartially(@Nonnull final String message, @Nonnull final Exception exception,
                              @Nonnull final Logger logger) {
        failPartially(message, exception, -1, null, null, logger);
    }

    @Override
    public void failPartially(@Nonnull final String message, final int statusCode, @Nullable final String statusText,
                              @Nullable final String body, @Nonnull final Logger logger) {
        failPartially(message, null, statusCode, statusText, body, logger);
    }

    @Override
    public void failPartially(@Nonnull final String message, @Nullable final Exception exception, final int statusCode,
                              @Nullable final String statusText, @Nullable final String body,
                              @Nonnull final Logger logger) {
        if (statusCode == -1) {
            add(message, exception, LogLevel.ERROR, logger);
        } else {
            add(message, statusCode, statusText, body, exception, logger);
        }
        // Unlike fail, the status is left unchanged so the sync can go on; only the result becomes
        // PARTIALLY_FAILED.
        if (syncStatus != null) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
        }
    }

    @Override
    public void addFiltered() {
        if (syncStatus != null) {
            syncStatus.addFiltered();
        }
    }

    @Override
    public void add(@Nonnull final AtlasUserResult result) {
        if (syncStatus != null) {
            syncStatus.add(result);
        }
    }

    @Override
    public void add(@Nonnull final SyncUserResult result) {
        if (syncStatus != null) {
            syncStatus.add(result);
        }
    }

    @Override
    public boolean isNullFacade() {
        return syncStatus == null;
    }

    @Override
    public void add(@Nonnull final String message, @Nonnull final LogLevel logLevel, @Nonnull final Logger logger) {
        add(message, null, logLevel, logger);
    }

    @Override
    public void add(@Nonnull final String message, @Nullable final Throwable throwable,
                    @Nonnull final LogLevel logLevel,
                    @Nonnull final Logger logger) {
        if (syncStatus != null) {
            // Example: message "Import failed" with an exception whose message is "timeout" is
            // stored as "Import failed because: timeout"; a null or empty exception message stores
            // the text alone. The logger always gets the plain message along with the throwable.
            if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
                syncStatus.addMessage(message + " because: " + throwable.getMessage());
            } else {
                syncStatus.addMessage(message);
            }
        }
        // Logging happens even on a null facade, so messages are never lost entirely.
        printToLogger(message, throwable, logLevel, logger);
    }

    @Override
    public void setResultFilePath(final String resultFilePath) {
        // Like the other setters, a null facade drops the value here.
        if (syncStatus != null) {
            syncStatus.setResultFilePath(resultFilePath);
        }
    }


    @Override
    public void checkCancelAndSendHeartbeat() {
        // Cancellation is checked first, so a cancelled or finished sync throws without sending a
        // heartbeat.
        checkCancel();
        if (syncStatus != null) {
            syncStatus.sendHeartbeat();
        }
    }

    @Override
    public void checkCancel() {
        // Thread.interrupted clears the thread's interrupt flag; from here on the thrown exception
        // carries the cancellation.
        if (Thread.interrupted()) {
            throw new SyncCanceledException(Task.Status.CANCELLED, "Thread was interrupted!");
        }

        if (syncStatus != null && syncStatus.isCancelled()) {
            throw new SyncCanceledException(Task.Status.CANCELLED, "Stopping sync because it was cancelled");
        }

        // A status that is already DONE, for example after fail, also stops the sync; this is
        // reported with DONE instead of CANCELLED.
        if (syncStatus != null && syncStatus.getStatus() == Task.Status.DONE) {
            throw new SyncCanceledException(Task.Status.DONE, "Stopping sync because process was interrupted");
        }
    }

    @Override
    public void cancel() {
        if (syncStatus != null) {
            syncStatus.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        // A null facade always counts as running, so loops that check isRunning keep going when no
        // status exists.
        return isNullFacade() || (syncStatus != null && syncStatus.getStatus() == Task.Status.RUNNING);
    }

    @Override
    public void setStatusMessage(@Nonnull final String newStatusMessage) {
        if (syncStatus != null) {
            syncStatus.setStatusMessage(newStatusMessage);
        }
    }

    @Override
    public void clearStatusMessage() {
        if (syncStatus != null) {
            syncStatus.clearStatusMessage();
        }
    }

    @Override
    public boolean isCancelled() {
        return syncStatus != null && syncStatus.isCancelled();
    }

    /**
     * Handles failures that carry an HTTP status code. It clears the status message, logs the
     * status line at error level and the raw body at debug level, and then records one user-facing
     * message chosen from the body.
     */
    private void add(@Nonnull final String message, final int statusCode, @Nullable final String statusText,
                     @Nullable final String body, @Nullable final Throwable throwable, @Nonnull final Logger logger) {
        clearStatusMessage();
        if (statusCode != -1) {
            printToLogger(message + ", Status " + statusCode + ": " + statusText, throwable, LogLevel.ERROR, logger);
            printToLogger("Response Body: " + body, throwable, LogLevel.DEBUG, logger);

            // Fields in the JSON body are tried in order: error_description, then message, then
            // errorSummary joined with the caller's message and status text. A body with none of
            // these, or one that is not valid JSON, is recorded as it is. Example: the body
            // {"message":"User exists"} records "User exists".
            if (body != null) {
                try {
                    // A new ObjectMapper is made on each call; readTree throws
                    // JsonProcessingException for malformed text, which the catch below turns into
                    // recording the raw body.
                    final JsonNode jsonNode = new ObjectMapper().readTree(body);
                    if (jsonNode.hasNonNull(JSON_KEY_ERROR_DESCRIPTION)) {
                        add(jsonNode.get(JSON_KEY_ERROR_DESCRIPTION).asText(), throwable, LogLevel.ERROR,
                                logger);
                    } else if (jsonNode.hasNonNull(JSON_KEY_MESSAGE)) {
                        add(jsonNode.get(JSON_KEY_MESSAGE).asText(), throwable, LogLevel.ERROR, logger);
                    } else if (jsonNode.hasNonNull(JSON_KEY_ERROR_SUMMARY)) {
                        add(message + " / " + statusText
                                        + " / Error summary: " + jsonNode.get(JSON_KEY_ERROR_SUMMARY).asText(),
                                throwable, LogLevel.ERROR, logger);
                    } else {
                        add(body, throwable, LogLevel.ERROR, logger);
                    }
                } catch (final JsonProcessingException e) {
                    add(body, throwable, LogLevel.ERROR, logger);
                }
            } else {
                // With no body, the message and status text are joined, for example "Sync failed /
                // Not Found".
                add(message + " / " + statusText, throwable, LogLevel.ERROR, logger);
            }
        }

        // The throwable's message is recorded as its own entry, after any entry taken from the
        // body.
        if (throwable != null) {
            add(throwable.getMessage(), throwable, LogLevel.ERROR, logger);
        }
    }


    private void printToLogger(@Nonnull final String message, @Nullable final Throwable throwable,
                               @Nonnull final LogLevel logLevel,
                               @Nonnull final Logger logger) {
        // The throwable is passed with the message, so SLF4J prints its stack trace when it is
        // non-null.
        switch (logLevel) {
            case DEBUG:
                logger.debug(message, throwable);
                break;
            case INFO:
                logger.info(message, throwable);
                break;
            case WARN:
                logger.warn(message, throwable);
                break;
            // ERROR, and any level not matched above, logs at error level.
            default: /* ERROR */
                logger.error(message, throwable);
                break;
        }
    }
}
