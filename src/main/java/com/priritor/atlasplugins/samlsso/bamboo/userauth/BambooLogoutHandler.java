/*
 * Sets up the CI server's logout handler, which only passes its injected collaborators to
 * AuthenticatorHookBasedLogoutHandler; that class carries out the logout.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.bamboo.BambooSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Logout for the CI server through its authenticator hook.
 */
@BambooComponent
public class BambooLogoutHandler extends AuthenticatorHookBasedLogoutHandler {

    /**
     * Unlike BambooLoginHandler, this class is not exported as a service and takes no template
     * renderer or additional authentication service.
     */
    @Autowired
    public BambooLogoutHandler(BambooSamlSsoService samlSsoService, RunningConfiguration pluginConfiguration,
                               AuthenticatorHook authenticatorHook) {
        super(samlSsoService, pluginConfiguration, authenticatorHook);
    }
}
