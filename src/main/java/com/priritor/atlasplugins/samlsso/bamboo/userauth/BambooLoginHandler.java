/*
 * Sets up the CI server's login handler. The constructor only hands its injected collaborators to
 * AuthenticatorHookBasedLoginHandler, which does the login work. @ExportAsService publishes the
 * object as an OSGi service under the LoginHandler interface. @BambooComponent means the object is
 * only created when the host is the CI server.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.bamboo.BambooSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.LoginHandler;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Login for the CI server through its authenticator hook.
 */
@ExportAsService({LoginHandler.class})
@BambooComponent
public class BambooLoginHandler extends AuthenticatorHookBasedLoginHandler {

    // Spring injects all six arguments. Only TemplateRenderer is marked @ComponentImport, so it is
    // taken from the host; the other arguments carry no import annotation here.
    @Autowired
    public BambooLoginHandler(BambooSamlSsoService samlSsoService,
                              AdditionalAuthenticationService additionalAuthenticationService,
                              AuthenticatorHook authenticatorHook,
                              PrincipalProvider principalProvider,
                              RunningConfiguration pluginConfiguration,
                              @ComponentImport TemplateRenderer templateRenderer) {
        // No state or setup is added after this call, so all login behaviour comes from the
        // superclass.
        super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration, templateRenderer);
    }
}
