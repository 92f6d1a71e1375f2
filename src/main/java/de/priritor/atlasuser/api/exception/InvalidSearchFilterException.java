package de.priritor.atlasuser.api.exception;

/**
 * A search filter that the layer cannot evaluate.
 */
public class InvalidSearchFilterException extends Exception {

    /**
     * Checked, so every search caller has to handle a filter that cannot be evaluated.
     */
    public InvalidSearchFilterException(String message) {
        super(message);
    }
}
