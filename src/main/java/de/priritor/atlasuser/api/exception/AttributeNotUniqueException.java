package de.priritor.atlasuser.api.exception;

/**
 * Several users of one directory share a value of an attribute that must identify a user.
 */
public class AttributeNotUniqueException extends Exception {

    /**
     * Both parts go into the message as given, and a null shows as "null".
     */
    public AttributeNotUniqueException(String attributeName, String value) {
        super("More than one user has the value " + value + " in attribute " + attributeName);
    }
}
