/*
 * Logs a user out by delegating entirely to the AuthenticatorHook, which receives the request, the
 * response and the tracker. The SSO service and the configuration go only to the superclass
 * constructor.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AuthenticatorHookBasedLogoutHandler extends AbstractLogoutHander {

    private final AuthenticatorHook authenticatorHook;

    public AuthenticatorHookBasedLogoutHandler(final SamlSsoService samlssoService,
            final RunningConfiguration pluginConfiguration, AuthenticatorHook authenticatorHook) {
        super(samlssoService, pluginConfiguration);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public void doLogout(final HttpServletRequest req, final HttpServletResponse resp, AuthenticationTracker tracker) {
        // Nothing is cleared locally; ending the session is left to the hook.
        authenticatorHook.logout(req, resp, tracker);
    }
}
