package de.priritor.usersync.api.exception;

/**
 * No access token could be had for a connector: the configuration lacks what the token request
 * needs, the token endpoint refused, or the token is no longer valid. The status code is the token
 * endpoint's HTTP status, or {@link RequestFailedException#NO_STATUS_CODE} when there was no response.
 */
public class AccessTokenException extends Exception {
    private final int statusCode;

    public AccessTokenException(String message) {
        super(message);
        this.statusCode = RequestFailedException.NO_STATUS_CODE;
    }

    public AccessTokenException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = RequestFailedException.NO_STATUS_CODE;
    }

    public AccessTokenException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Only the status constructor stores a real status; the two message constructors always store
     * NO_STATUS_CODE, so check for it before reading the value as HTTP.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
