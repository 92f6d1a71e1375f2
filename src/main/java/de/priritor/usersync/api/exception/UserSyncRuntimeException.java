/*
 * General unchecked sync error taking a message and an optional cause.
 */
package de.priritor.usersync.api.exception;

public class UserSyncRuntimeException extends RuntimeException {
    public UserSyncRuntimeException(String message) {
        super(message);
    }

    public UserSyncRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
