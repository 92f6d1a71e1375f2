/*
 * RequestFailedException subtype for unreadable JSON, built only from a cause, so its status code
 * stays NO_STATUS_CODE.
 */
package de.priritor.usersync.api.exception;

public class ReadJsonFailedException extends RequestFailedException {

    public ReadJsonFailedException(Throwable cause) {
        super(cause);
    }
}
