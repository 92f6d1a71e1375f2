/*
 * Checked error that carries only the caller's message.
 */
package de.priritor.usersync.api.exception;

public class InvalidOperationException extends Exception {
    public InvalidOperationException(String message) {
        super(message);
    }
}
