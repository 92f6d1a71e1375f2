/*
 * Checked exception for a failed user lookup, built from a message, a cause, or both; it adds no
 * state of its own.
 */
package de.priritor.usersync.api.exception;

import jakarta.annotation.Nullable;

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
