/*
 * Checked error for a failed request that can carry a status code, a status message and a response
 * body. Constructors that take only a message and/or a cause leave the code at NO_STATUS_CODE and
 * the other fields null. The constructors that take a status append each part to the message after
 * a colon.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nullable;

public class RequestFailedException extends Exception {
    public static final int NOT_FOUND = 404;
    public static final int OK = 200;
    /**
     * Marks an exception with no known status code; -1 lies outside the HTTP status range.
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

    public RequestFailedException(String message) {
        // Goes through the four-argument constructor, so ("Timeout") yields the message "Timeout:
        // -1: null: null".
        this(message, NO_STATUS_CODE, null, null);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);

        this.statusCode = NO_STATUS_CODE;
        this.statusMessage = null;
        this.bodyString = null;
    }

    public RequestFailedException(int statusCode, @Nullable String statusMessage) {
        this("Request failed", statusCode, statusMessage);
    }

    /**
     * For example, ("Request failed", 404, "Not Found") gives "Request failed: 404: Not Found"; a
     * null status message prints as "null".
     */
    public RequestFailedException(String message, int statusCode, @Nullable String statusMessage) {
        super(message + ": " + statusCode + ": " + statusMessage);

        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.bodyString = null;
    }

    public RequestFailedException(String message, int statusCode, @Nullable String statusMessage, @Nullable String bodyString) {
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
