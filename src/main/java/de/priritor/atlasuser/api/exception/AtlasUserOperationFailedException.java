package de.priritor.atlasuser.api.exception;

/**
 * An operation on the host's user directory failed: the host refused it, or a user, group or
 * directory it needed was not there.
 */
public class AtlasUserOperationFailedException extends Exception {

    public AtlasUserOperationFailedException(String message) {
        super(message);
    }

    /**
     * Use this form when a host call threw, so that call's exception stays as the cause.
     */
    public AtlasUserOperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
