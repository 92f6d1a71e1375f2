package de.priritor.usersync.api.exception;

/**
 * A general error occurred while syncing
 */
public class GeneralSyncException extends Exception {
    /**
     * Ends the whole sync, unlike UserRelatedSyncException, after which the sync continues.
     */
    public GeneralSyncException(String message) {
        super(message);
    }

    public GeneralSyncException(String s, Exception e) {
        super(s, e);
    }
}
