/*
 * Creates a new AuthenticationTrackerImpl for each id the SAML wrapper asks for. Nothing is cached
 * or reused between calls.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerFactory;

public class AuthenticationTrackerFactory implements SAMLAuthenticationTrackerFactory<AuthenticationTracker> {


    @Override
    public AuthenticationTracker create(String id) {
        return new AuthenticationTrackerImpl(id);
    }
}
