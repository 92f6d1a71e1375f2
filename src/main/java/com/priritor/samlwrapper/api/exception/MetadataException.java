package com.priritor.samlwrapper.api.exception;

/**
 * Metadata could not be written, fetched, verified or read.
 */
public class MetadataException extends SAMLWrapperException {

    /**
     * Both constructors leave the tracker null, so getTracker always gives null.
     */
    private static final long serialVersionUID = 1L;

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
