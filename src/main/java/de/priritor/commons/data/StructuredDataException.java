package de.priritor.commons.data;

/**
 * Thrown when structured data does not have the shape that is asked for, cannot be parsed, or a path expression
 * fails.
 */
public class StructuredDataException extends RuntimeException {

    /**
     * Unchecked, so parsing and path lookups can be chained without throws clauses.
     */
    public StructuredDataException(String message) {
        super(message);
    }

    public StructuredDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
