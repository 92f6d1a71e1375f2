/*
 * Wraps an optional sync status so sync code can report failures, partial failures, per-user
 * results, messages and cancellation through one object, with most calls still working when no
 * status is held. With a null status the status-changing methods skip the update, but messages are
 * still printed to the caller's logger and isRunning reports true. Each fail and failPartially
 * overload hands on to its six-argument form, which uses the status code to choose plain message
 * logging (-1) or HTTP-response handling (any other value). checkCancel is the polling point a
 * running sync calls; it stops the sync by throwing SyncCanceledException.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.SyncCanceledException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SyncStatusFacadeImpl implements SyncStatusFacade {
    /**
     * Body keys the private add looks for, tried in the order error description, message, error
     * summary.
     */
    private static final String JSON_KEY_ERROR_DESCRIPTION = "error_description";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_ERROR_SUMMARY = "errorSummary";
    /**
     * Null turns this into a null facade: status updates are skipped and only logging happens.
     */
    private final SyncStatus syncStatus;

    public SyncStatusFacadeImpl() {
        // The no-argument form builds a null facade with no status to update.
        this(null);
    }

    @Override
    public int getId() {
        // Unlike the other delegating methods there is no null check here, so this needs a facade
        // built with a status.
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
        // -1 stands for "no HTTP status" and sends the six-argument fail down the plain-message
        // path.
        fail(message, null, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final String message, @Nonnull final Exception exception, @Nonnull final Logger logger) {
        fail(message, exception, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final Exception exception, @Nonnull final Logger logger) {
        // The exception's own message becomes the logged text and is passed on as the message even
        // when getMessage() returns null.
        fail(exception.getMessage(), exception, -1, null, null, logger);
    }

    @Override
    public void fail(@Nonnull final String message, final int statusCode, @Nullable final String statusText, @Nullable final String body, final Logger logger) {
        fail(message, null, statusCode, statusText, body, logger);
    }

    @Override
    public void fail(@Nonnull String message, @Nullable Exception exception, int statusCode, @Nullable String statusText, @Nullable String body, @Nonnull Logger logger) {
        // A status code of -1 means no response was involved; any other value goes through the
        // private add, which logs the code, status text and body.
        if (statusCode == -1) {
            add(message, exception, LogLevel.ERROR, logger);
        } else {
            add(message, statusCode, statusText, body, exception, logger);
        }

        // Failure ends the run: the result becomes FAILED and the task DONE, which the next
        // checkCancel turns into a SyncCanceledException carrying DONE.
        if (syncStatus != null) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.setStatus(Task.Status.DONE);
        }
    }

    /**
     * Sets the sync status to partially failed using the provided message and logger.
     * This does not cancel the current task itself.
     *
     * @param message the message to add to the log and status
     * @param logger  the logger to use when printing the message
     */
    @Override
    public void failPartially(@Nonnull String message, @Nonnull Logger logger) {
        failPartially(message, null, -1, null, null, logger);
    }

    @Override
    public void failPartially(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger) {
        failPartially(message, exception, -1, null, null, logger);
    }

    @Override
    public void failPartially(@Nonnull final String message, final int statusCode, @Nullable final String statusText, @Nullable final String body, @Nonnull final Logger logger) {
        failPartially(message, null, statusCode, statusText, body, logger);
    }

    @Override
    public void failPartially(@Nonnull final String message, @Nullable final Exception exception, final int statusCode, @Nullable final String statusText, @Nullable final String body, @Nonnull final Logger logger) {
        // Same logging split as fail, but only the result changes to PARTIALLY_FAILED; the task
        // status is left as it is, so checkCancel lets the sync go on.
        if (statusCode == -1) {
            add(message, exception, LogLevel.ERROR, logger);
        } else {
            add(message, statusCode, statusText, body, exception, logger);
        }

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
        // A facade is a null facade exactly when it was built without a status.
        return syncStatus == null;
    }

    @Override
    public void add(@Nonnull final String message, @Nonnull final LogLevel logLevel, @Nonnull final Logger logger) {
        add(message, null, logLevel, logger);
    }

    @Override
    public void add(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
        if (syncStatus != null) {
            // The cause's message is appended only when it is non-empty: message "Update failed"
            // with cause "timeout" is stored as "Update failed because: timeout". The logger gets
            // the plain message plus the throwable either way.
            if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
                syncStatus.addMessage(message + " because: " + throwable.getMessage());
            } else {
                syncStatus.addMessage(message);
            }
        }
        // Logging does not depend on the status, so a null facade still writes every message to
        // the logger.
        printToLogger(message, throwable, logLevel, logger);
    }

    @Override
    public void setResultFilePath(String resultFilePath) {
        if (syncStatus != null) {
            syncStatus.setResultFilePath(resultFilePath);
        }
    }

    @Override
    public void checkCancel() {
        // Thread.interrupted() clears the thread's interrupt flag while testing it, so the
        // interruption is reported once, through the exception.
        if (Thread.interrupted()) {
            throw new SyncCanceledException(Task.Status.CANCELLED, "Thread was interrupted!");
        }
        if (syncStatus != null && syncStatus.isCancelled()) {
            throw new SyncCanceledException(Task.Status.CANCELLED, "Stopping sync because it was cancelled");
        }
        // A sync that was already set to DONE (e.g. by a failure) must not continue processing
        if (syncStatus != null && syncStatus.getStatus() == Task.Status.DONE) {
            // This exception carries DONE rather than CANCELLED, so callers can tell a stop after
            // failure apart from a user cancel.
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
        // A null facade counts as running, because there is no status that could say otherwise.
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
        // A null facade is never cancelled; only a held status can report cancellation.
        return syncStatus != null && syncStatus.isCancelled();
    }

    /**
     * Called from the fail methods only when the status code is not -1. It clears the status
     * message, logs the code, status text and body, and then records the most specific error text
     * it can find in the body.
     */
    private void add(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body,
                     @Nullable Throwable throwable, @Nonnull Logger logger) {
        // Clear the status message
        clearStatusMessage();

        // Print the status message, if it's something real
        if (statusCode != -1) {
            // Logs e.g. "Login failed, Status 401: Unauthorized" at ERROR; the raw body is logged
            // next at DEBUG level.
            printToLogger(message + ", Status " + statusCode + ": " + statusText, throwable, LogLevel.ERROR, logger);
            // TODO add body to syncStatus as message
            printToLogger("Response Body: " + body, throwable, LogLevel.DEBUG, logger);

            // TODO do we really need this?
            // Extract the error_description, if there is one
            if (body != null) {
                // The body is expected to be a JSON object; any other body is recorded as it is.
                JSONObject object;
                // A body that is not valid JSON parses to an empty object, so none of the keys
                // match and the raw body is recorded by the last branch.
                try {
                    object = new JSONObject(body);
                } catch (JSONException e) {
                    object = new JSONObject();
                }
                // The first key found wins: for body {"message":"quota"} only "quota" is recorded,
                // while an errorSummary is combined with the message and status text, e.g. "Login
                // failed / Unauthorized / Error summary: bad token".
                if (object.has(JSON_KEY_ERROR_DESCRIPTION)) {
                    add(object.getString(JSON_KEY_ERROR_DESCRIPTION), throwable, LogLevel.ERROR, logger);
                } else if (object.has(JSON_KEY_MESSAGE)) {
                    add(object.getString(JSON_KEY_MESSAGE), throwable, LogLevel.ERROR, logger);
                } else if (object.has(JSON_KEY_ERROR_SUMMARY)) {
                    add(message + " / " + statusText + " / Error summary: " + object.getString(JSON_KEY_ERROR_SUMMARY), throwable, LogLevel.ERROR, logger);
                } else {
                    // We didn't find the proper key in the body, so reuse it to set the status
                    add(body, throwable, LogLevel.ERROR, logger);
                }
            } else {
                // We have no proper message, only a status report
                add(message + " / " + statusText, throwable, LogLevel.ERROR, logger);
            }
        }

        // Add the exception message as well
        if (throwable != null) {
            // TODO respect clean message prints.
            add(throwable.getMessage(), throwable, LogLevel.ERROR, logger);
        }
    }

    /**
     * Maps the facade's LogLevel onto the matching SLF4J method, with ERROR and any unlisted level
     * both going to logger.error. The throwable is passed as the last argument, so SLF4J prints
     * its stack trace when it is non-null.
     */
    private void printToLogger(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
        // Log the message at the given level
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
            case ERROR:
            default:
                logger.error(message, throwable);
                break;
        }
    }
}
