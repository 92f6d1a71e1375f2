/*
 * Confluence login handler published as a LoginHandler service. All login behaviour comes from
 * AuthenticatorHookBasedLoginHandler, which receives the Confluence SAML SSO service, additional
 * authentication, the authenticator hook, the principal provider, the running configuration and
 * the template renderer.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.ConfluenceSamlSsoService;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.LoginHandler;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exported under the LoginHandler interface so that it can be found as an OSGi service, not only
 * inside this plugin's own Spring context.
 */
@ExportAsService({LoginHandler.class})
@ConfluenceComponent
public class ConfluenceLoginHandler extends AuthenticatorHookBasedLoginHandler {
	@Autowired
	public ConfluenceLoginHandler(ConfluenceSamlSsoService samlSsoService,
								  AdditionalAuthenticationService additionalAuthenticationService,
								  AuthenticatorHook authenticatorHook, 
								  PrincipalProvider principalProvider,
								  RunningConfiguration pluginConfiguration, 
								  @ComponentImport TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration, templateRenderer);
	}
}
