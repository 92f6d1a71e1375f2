/*
 * Lists the four actions UserCleanup can apply to a user selected for cleanup.
 */
package de.priritor.usersync.api.cleanup;

public enum CleanupBehaviour {
  DELETE,
  DISABLE,
  NONE,
  ANONYMIZE_REVERSIBLE;

}
