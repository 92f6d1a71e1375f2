package de.priritor.usersync.api.exception;

/**
 * The user is unknown or has an invalid configuration. However, the sync can continue.
 */
public class UserRelatedSyncException extends Exception {
    /**
     * The sync goes on after this exception; only the affected user is skipped.
     */
    public UserRelatedSyncException(String message) {
        super(message);
    }

    public UserRelatedSyncException(String s, Exception e) {
        super(s, e);
    }
}
