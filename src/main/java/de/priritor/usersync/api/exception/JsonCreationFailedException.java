/*
 * Unchecked wrapper for a failure while building JSON, keeping the cause.
 */
package de.priritor.usersync.api.exception;

public class JsonCreationFailedException extends RuntimeException {
    public JsonCreationFailedException(Throwable cause) {
        super("Creating JSON failed", cause);
    }
}
