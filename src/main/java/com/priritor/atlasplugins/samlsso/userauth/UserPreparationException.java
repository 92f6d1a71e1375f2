package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The user of a login could not be prepared: no configuration for the IdP, or no transformation
 * for an attribute.
 */
public class UserPreparationException extends SamlAuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * The message says what was missing, the IdP's configuration or an attribute's transformation;
     * the tracker marks the attempt.
     */
    public UserPreparationException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }
}
