package de.priritor.atlascompat.api.exception;

/**
 * A call into a host product's own API failed, e.g. because this version of the product lacks it.
 */
public class AtlasCompatApiException extends Exception {

    /**
     * Keeps the reflective failure as the cause, so the product's own exception stays in the stack
     * trace.
     */
    public AtlasCompatApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
