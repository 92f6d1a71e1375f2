package de.priritor.atlasuser.api.exception;

/**
 * The operation is not allowed on this directory or object.
 */
public class InvalidOperationException extends Exception {

    /**
     * Thrown, for example, when changing or deleting a directory this layer did not create.
     */
    public InvalidOperationException(String message) {
        super(message);
    }
}
