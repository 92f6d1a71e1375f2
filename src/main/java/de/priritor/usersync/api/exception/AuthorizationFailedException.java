/*
 * Signals a rejected authorization; the message reads "Authorization failed: <statusCode>:
 * <statusMessage>".
 */
package de.priritor.usersync.api.exception;

public class AuthorizationFailedException extends RequestFailedException {

    public AuthorizationFailedException(int statusCode, String statusMessage) {
        super("Authorization failed", statusCode, statusMessage);
    }
}
