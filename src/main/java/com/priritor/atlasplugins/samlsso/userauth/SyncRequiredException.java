package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The host cannot copy a single user from a remote directory; the directory must be synchronised
 * before the user can log in.
 */
public class SyncRequiredException extends SamlAuthenticationException {

    /**
     * Fixed, so serialised instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public SyncRequiredException(SAMLAuthenticationTracker tracker) {
        // The message is always the same; the tracker ties the failure to the login attempt.
        super("The user cannot be copied from the remote directory alone; synchronise the directory and log in again", tracker);
    }
}
