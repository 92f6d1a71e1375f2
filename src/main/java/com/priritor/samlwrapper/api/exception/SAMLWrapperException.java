package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

/**
 * The SAML engine could not do what it was asked: a configuration it cannot use, a message it rejects,
 * or a request it cannot send. The tracker, if any, is that of the attempt.
 */
public class SAMLWrapperException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized exception has a null tracker.
     */
    private final transient SAMLAuthenticationTracker tracker;

    public SAMLWrapperException(String message) {
        // The message-only and message-with-cause forms carry no tracker, so getTracker gives
        // null.
        this(message, null, null);
    }

    public SAMLWrapperException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public SAMLWrapperException(String message, SAMLAuthenticationTracker tracker) {
        this(message, null, tracker);
    }

    public SAMLWrapperException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Override
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
