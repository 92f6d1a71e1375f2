/*
 * Turns the login information of a SAML response into the PrincipalAndModified that the login
 * handlers' doLogin takes, and reports failures as SamlAuthenticationException.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import javax.annotation.Nonnull;

public interface PrincipalProvider {

    @Nonnull
    PrincipalAndModified providePrincipal(@Nonnull LoginInformation loginInformation, boolean loginFromNewTab,
            @Nonnull AuthenticationTracker tracker) throws SamlAuthenticationException;
}
