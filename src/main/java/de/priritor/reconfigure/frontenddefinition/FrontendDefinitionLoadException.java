package de.priritor.reconfigure.frontenddefinition;

/** Thrown when the frontend definitions can't be loaded */
public class FrontendDefinitionLoadException extends RuntimeException {

    /**
     * This is unchecked, so callers are not forced to handle a failed load.
     */
    public FrontendDefinitionLoadException(String message) {
        super(message);
    }

    public FrontendDefinitionLoadException(String message, Exception cause) {
        super(message, cause);
    }
}
