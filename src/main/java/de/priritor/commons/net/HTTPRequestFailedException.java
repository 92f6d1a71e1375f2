/*
 * Keeps the failed answer so that a catcher can still read its code, body and headers.
 */
package de.priritor.commons.net;

/**
 * An HTTP request whose answer was no success.
 */
public class HTTPRequestFailedException extends Exception {

    /**
     * Transient, so this is null after Java deserialization.
     */
    private final transient ResponseWrapper responseWrapper;

    public HTTPRequestFailedException(ResponseWrapper responseWrapper) {
        super("HTTP request failed: " + responseWrapper.getCode() + " " + responseWrapper.getMessage());
        this.responseWrapper = responseWrapper;
    }

    public ResponseWrapper getResponseWrapper() {
        return responseWrapper;
    }
}
