/*
 * Signals that logging the user in failed and carries the tracker of that attempt. Because it
 * extends SamlAuthenticationException, any catch of that type also catches it.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The login handler could not log the user in.
 */
public class LoginHandlerException extends SamlAuthenticationException {

    private static final long serialVersionUID = 1L;

    public LoginHandlerException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public LoginHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
