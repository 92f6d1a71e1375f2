/*
 * Checked error with a fixed message stating that a sync is already in progress.
 */
package de.priritor.usersync.api.exception;

public class SyncAlreadyRunningException extends Exception {
    public SyncAlreadyRunningException() {
        super("There is already a sync in progress");
    }
}
