package de.priritor.atlasuser.api.exception;

/**
 * Users cannot be looked up by this attribute.
 */
public class AttributeNotSearchableException extends Exception {

    /**
     * The message is built here from the name, so callers pass only the attribute.
     */
    public AttributeNotSearchableException(String attributeName) {
        super("Users cannot be searched by attribute " + attributeName);
    }
}
