/*
 * Checked error with only a caller-supplied message and no cause.
 */
package de.priritor.usersync.api.exception;

public class NotImplementedException extends Exception {
    public NotImplementedException(String message) {
        super(message);
    }
}
