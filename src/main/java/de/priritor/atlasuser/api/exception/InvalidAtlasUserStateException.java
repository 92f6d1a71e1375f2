package de.priritor.atlasuser.api.exception;

/**
 * A user is not in a state that the requested operation allows, e.g. an update without a way to
 * find the user.
 */
public class InvalidAtlasUserStateException extends RuntimeException {

    /**
     * Unchecked, so methods that raise it need not declare it.
     */
    public InvalidAtlasUserStateException(String message) {
        super(message);
    }
}
