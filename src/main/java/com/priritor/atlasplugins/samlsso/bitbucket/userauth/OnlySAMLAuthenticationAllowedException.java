package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

/**
 * Refuses a password login of a user who must log in with single sign-on.
 */
public class OnlySAMLAuthenticationAllowedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private static final String MESSAGE = "Only SAML Single Sign On is allowed for this user, log in with Single Sign On.";

    public OnlySAMLAuthenticationAllowedException() {
        // The key and both texts are fixed, so every refusal shows the same message whatever the
        // user.
        super(new KeyedMessage("onlySamlAuthenticationAllowed", MESSAGE, MESSAGE));
    }
}
