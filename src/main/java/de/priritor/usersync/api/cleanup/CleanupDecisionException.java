/*
 * Checked failure raised when a CleanupDecider cannot reach a decision.
 */
package de.priritor.usersync.api.cleanup;

public class CleanupDecisionException extends Exception {

  public CleanupDecisionException(Throwable cause) {
    super(cause);
  }

  public CleanupDecisionException(String s) {
    super(s);
  }

}
