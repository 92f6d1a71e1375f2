package de.priritor.atlasuser.api.exception;

/**
 * Unchecked failure of the user layer, for places that cannot declare a checked exception.
 */
public class AtlasUserRuntimeException extends RuntimeException {

    public AtlasUserRuntimeException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString().
     */
    public AtlasUserRuntimeException(Throwable cause) {
        super(cause);
    }
}
