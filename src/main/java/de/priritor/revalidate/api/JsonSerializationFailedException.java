/*
 * Unchecked wrapper with a fixed message around the cause of a JSON serialization failure.
 */
package de.priritor.revalidate.api;

public class JsonSerializationFailedException extends RuntimeException {

    public JsonSerializationFailedException(Throwable t) {
        super("Serialization to JSON failed", t);
    }

}
