package com.priritor.atlasplugins.samlsso;

/**
 * A single logout could not be started or carried out.
 */
public class SingleLogoutServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SingleLogoutServiceException(String message) {
        super(message);
    }

    public SingleLogoutServiceException(Throwable cause) {
        // The cause's message becomes this message, and it is null when the cause has none.
        super(cause.getMessage(), cause);
    }
}
