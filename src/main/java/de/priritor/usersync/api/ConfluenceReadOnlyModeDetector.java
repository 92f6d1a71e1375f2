/*
 * Declares one boolean query that reports whether read-only mode is active.
 */
package de.priritor.usersync.api;

public interface ConfluenceReadOnlyModeDetector
{
    boolean isReadOnlyMode();
}
