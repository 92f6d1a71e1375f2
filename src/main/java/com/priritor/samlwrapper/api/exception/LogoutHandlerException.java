/*
 * Signals that logging the user out failed and keeps the attempt's tracker for getTracker. Unlike
 * the login variant, it extends Exception directly, so a catch of SamlAuthenticationException does
 * not take it.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

/**
 * The logout handler could not log the user out.
 */
public class LogoutHandlerException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized exception reads back with a null tracker.
     */
    private final transient SAMLAuthenticationTracker tracker;

    public LogoutHandlerException(String message, SAMLAuthenticationTracker tracker) {
        this(message, null, tracker);
    }

    public LogoutHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Override
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
