/*
 * Signals that a user could not be authenticated and holds the tracker of the attempt for
 * getTracker. LoginHandlerException builds on it and reuses its constructors.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

/**
 * A user could not be authenticated from what the IdP sent.
 */
public class SamlAuthenticationException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the tracker is not serialized and is null after deserialization.
     */
    private final transient SAMLAuthenticationTracker tracker;

    public SamlAuthenticationException(String message, SAMLAuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
    }

    public SamlAuthenticationException(Throwable cause, SAMLAuthenticationTracker tracker) {
        // Reuses the cause's message as its own message. A null cause gives a null message instead
        // of a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
        this.tracker = tracker;
    }

    public SamlAuthenticationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Override
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
