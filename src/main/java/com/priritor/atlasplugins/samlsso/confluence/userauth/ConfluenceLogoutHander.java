/*
 * Confluence logout handler that only supplies the SAML SSO service, the running configuration and
 * the authenticator hook to AuthenticatorHookBasedLogoutHandler, which holds the logout logic.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.ConfluenceSamlSsoService;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Unlike the login handler it is not exported as a service, so it is only available inside the
 * plugin's own Spring context.
 */
@ConfluenceComponent
public class ConfluenceLogoutHander extends AuthenticatorHookBasedLogoutHandler {
	@Autowired
	public ConfluenceLogoutHander(
			ConfluenceSamlSsoService samlssoService, RunningConfiguration pluginConfiguration,
			AuthenticatorHook authenticatorHook, @ConfluenceImport TemplateRenderer templateRenderer) {
		super(samlssoService, pluginConfiguration, authenticatorHook);
	}
}
