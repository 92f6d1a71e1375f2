/*
 * Checked error for a failed user lookup, built from a message, a cause or both; only the
 * message-only form is marked nullable.
 */
package de.priritor.usersync.api.exception;

import javax.annotation.Nullable;

public class UserFindFailedException extends Exception {
    public UserFindFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserFindFailedException(@Nullable String message) {
        super(message);
    }

    public UserFindFailedException(Throwable cause) {
        super(cause);
    }
}
