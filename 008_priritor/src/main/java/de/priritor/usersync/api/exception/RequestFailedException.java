/*
 * Checked exception for a failed request that can carry an HTTP-style status code, a status
 * message and a response body alongside the usual message and cause. Constructors given no status
 * set the code to NO_STATUS_CODE and leave the status message and body null. The status-bearing
 * constructors append the code, the status message and, where given, the body to the message,
 * joined by ": ".
 */
package de.priritor.usersync.api.exception;

import jakarta.annotation.Nullable;

public class RequestFailedException extends Exception {

  public static final int NOT_FOUND = 404;
  public static final int OK = 200;
  /**
   * Sentinel stored when no status is known; -1 lies outside the HTTP status code range, so
   * callers can test for it.
   */
  public static final int NO_STATUS_CODE = -1;

  private final int statusCode;
  private final String statusMessage;
  private final String bodyString;

  public RequestFailedException(Throwable cause) {
    super(cause);
    this.statusCode = NO_STATUS_CODE;
    this.statusMessage = null;
    this.bodyString = null;
  }

  /**
   * Delegates to the four-argument form, so "timeout" becomes the message "timeout: -1: null:
   * null" rather than plain "timeout".
   */
  public RequestFailedException(String message) {
    this(message, NO_STATUS_CODE, null, null);
  }

  public RequestFailedException(String message, Throwable cause) {
    super(message, cause);
    this.statusCode = NO_STATUS_CODE;
    this.statusMessage = null;
    this.bodyString = null;
  }

  /**
   * Uses a default prefix, so (404, "Not Found") yields the message "Request failed: 404: Not
   * Found".
   */
  public RequestFailedException(int statusCode, @Nullable String statusMessage) {
    this("Request failed", statusCode, statusMessage);
  }

  public RequestFailedException(String message, int statusCode, @Nullable String statusMessage) {
    super(message + ": " + statusCode + ": " + statusMessage);
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.bodyString = null;
  }

  public RequestFailedException(
      String message, int statusCode, @Nullable String statusMessage, @Nullable String bodyString) {
    super(message + ": " + statusCode + ": " + statusMessage + ": " + bodyString);
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.bodyString = bodyString;
  }

  public int getStatusCode() {
    return statusCode;
  }

  @Nullable
  public String getStatusMessage() {
    return statusMessage;
  }

  @Nullable
  public String getBodyString() {
    return bodyString;
  }
}
