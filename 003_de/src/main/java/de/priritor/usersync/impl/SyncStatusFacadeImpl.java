/*
 * Lets sync code report failures, messages, per-user results and cancellation through a single
 * object, whether or not a SyncStatus record is behind it. When the wrapped status is null, it is
 * a null facade: it only writes to the given logger, and calls that would change status are
 * skipped. The fail and failPartially overloads all lead to a six-argument form, in which a
 * statusCode of -1 means there was no HTTP response. With a status code, the private add logs the
 * status line and body, picks a readable error out of a JSON body, and stores it as a message.
 * fail marks the run FAILED and DONE, while failPartially only sets PARTIALLY_FAILED.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.SyncCanceledException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class SyncStatusFacadeImpl implements SyncStatusFacade {

  private static final String JSON_KEY_ERROR_DESCRIPTION = "error_description";
  private static final String JSON_KEY_MESSAGE = "message";
  private static final String JSON_KEY_ERROR_SUMMARY = "errorSummary";

  private final SyncStatus syncStatus;

  /**
   * Builds a null facade, for which isNullFacade returns true.
   */
  public SyncStatusFacadeImpl() {
    this(null);
  }

  public SyncStatusFacadeImpl(@Nullable SyncStatus syncStatus) {
    this.syncStatus = syncStatus;
  }

  @Override
  public void fail(@Nonnull String message, @Nonnull Logger logger) {
    // A status code of -1 marks that there is no HTTP response to report.
    fail(message, null, -1, null, null, logger);
  }

  @Override
  public void fail(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger) {
    fail(message, exception, -1, null, null, logger);
  }

  @Override
  public void fail(@Nonnull Exception exception, @Nonnull Logger logger) {
    // The logged and stored text is taken from the exception's own message.
    fail(exception.getMessage(), exception, -1, null, null, logger);
  }

  @Override
  public void fail(
      @Nonnull String message,
      int statusCode,
      @Nonnull String statusText,
      @Nullable String body,
      Logger logger) {
    fail(message, null, statusCode, statusText, body, logger);
  }

  @Override
  public void fail(
      @Nonnull String message,
      @Nullable Exception exception,
      int statusCode,
      @Nullable String statusText,
      @Nullable String body,
      @Nonnull Logger logger) {

    // Without an HTTP status, the message is stored and logged at error level together with the
    // exception; with a status, the HTTP-aware add also reports the response details.
    if (statusCode == -1) {
      add(message, exception, LogLevel.ERROR, logger);
    } else {
      add(message, statusCode, statusText, body, exception, logger);
    }

    // A full failure ends the run by setting both the FAILED result and the DONE status.
    if (syncStatus != null) {
      syncStatus.setResult(SyncStatus.Result.FAILED);
      syncStatus.setStatus(SyncStatus.Status.DONE);
    }
  }

  @Override
  public void failPartially(@Nonnull String message, @Nonnull Logger logger) {
    failPartially(message, null, -1, null, null, logger);
  }

  @Override
  public void failPartially(
      @Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger) {
    failPartially(message, exception, -1, null, null, logger);
  }

  @Override
  public void failPartially(
      @Nonnull String message,
      int statusCode,
      @Nonnull String statusText,
      @Nullable String body,
      @Nonnull Logger logger) {
    failPartially(message, null, statusCode, statusText, body, logger);
  }

  @Override
  public void failPartially(
      @Nonnull String message,
      @Nullable Exception exception,
      int statusCode,
      @Nullable String statusText,
      @Nullable String body,
      @Nonnull Logger logger) {

    if (statusCode == -1) {
      add(message, exception, LogLevel.ERROR, logger);
    } else {
      add(message, statusCode, statusText, body, exception, logger);
    }

    // A partial failure changes only the result and leaves the status as it was, so the run can go
    // on.
    if (syncStatus != null) {
      syncStatus.setResult(SyncStatus.Result.PARTIALLY_FAILED);
    }
  }

  @Override
  public void addFiltered() {
    if (syncStatus != null) {
      syncStatus.addFiltered();
    }
  }

  @Override
  public void add(@Nonnull AtlasUserResult result) {
    if (syncStatus != null) {
      syncStatus.add(result);
    }
  }

  @Override
  public boolean isNullFacade() {
    return syncStatus == null;
  }

  @Override
  public void add(@Nonnull String message, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
    add(message, null, logLevel, logger);
  }

  @Override
  public void add(
      @Nonnull String message,
      @Nullable Throwable throwable,
      @Nonnull LogLevel logLevel,
      @Nonnull Logger logger) {
    // The message is stored on the status when one exists and is always written to the logger.
    if (syncStatus != null) {
      syncStatus.addMessage(message);
    }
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
    // Thread.interrupted also clears the thread's interrupt flag, so the interrupt is used up when
    // this exception is thrown.
    if (Thread.interrupted()) {
      throw new SyncCanceledException("Thread was interrupted!");
    }

    // A stored cancellation is checked only when a status record exists; a null facade stops only
    // on an interrupt.
    if (syncStatus != null && syncStatus.isCancelled()) {
      throw new SyncCanceledException();
    }
  }

  /** Parse the given parameters to produce helpful diagnostics. */
  private void add(
      @Nonnull String message,
      int statusCode,
      @Nullable String statusText,
      @Nullable String body,
      @Nullable Throwable throwable,
      @Nonnull Logger logger) {
    if (statusCode != -1) {
      printToLogger(
          message + ", Status " + statusCode + ": " + statusText,
          throwable,
          LogLevel.ERROR,
          logger);
      // The raw body is written at debug level even when it is null.
      printToLogger("Response Body: " + body, throwable, LogLevel.DEBUG, logger);
      if (body != null) {
        // A body that is not a JSON object is stored as it is.
        JSONObject object = null;
        try {
          object = new JSONObject(body);
        } catch (JSONException e) {
          object = null;
        }
        // Fields are checked in a fixed order of priority. For example, {"error_description":"bad
        // token"} stores "bad token", {"message":"x"} stores "x", {"errorSummary":"x"} stores the
        // message followed by ": x", and any other object, or text that is not JSON, stores the
        // whole body.
        if (object == null) {
          add(body, throwable, LogLevel.ERROR, logger);
        } else if (object.has(JSON_KEY_ERROR_DESCRIPTION)) {
          add(object.getString(JSON_KEY_ERROR_DESCRIPTION), throwable, LogLevel.ERROR, logger);
        } else if (object.has(JSON_KEY_MESSAGE)) {
          add(object.getString(JSON_KEY_MESSAGE), throwable, LogLevel.ERROR, logger);
        } else if (object.has(JSON_KEY_ERROR_SUMMARY)) {
          add(
              message + ": " + object.getString(JSON_KEY_ERROR_SUMMARY),
              throwable,
              LogLevel.ERROR,
              logger);
        } else {
          add(body, throwable, LogLevel.ERROR, logger);
        }
      }
    }
    // Besides the HTTP details, the exception's own message is stored and logged as a separate
    // entry.
    if (throwable != null) {
      add(throwable.getMessage(), throwable, LogLevel.ERROR, logger);
    }
  }

  private void printToLogger(
      @Nonnull String message,
      @Nullable Throwable throwable,
      @Nonnull LogLevel logLevel,
      @Nonnull Logger logger) {
    // ERROR, and any level not listed here, falls through to the default branch and is logged at
    // error level.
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
      default:
        logger.error(message, throwable);
    }
  }
}
