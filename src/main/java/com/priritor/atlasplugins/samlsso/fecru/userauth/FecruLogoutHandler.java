/*
 * Logout handler registered as a FecruComponent that passes the SAML service and running
 * configuration up to AbstractLogoutHander and forwards each doLogout call, with its request,
 * response and tracker, to the injected AuthenticatorHook.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruLogoutHandler extends AbstractLogoutHander  {

	private final static Logger logger = LoggerFactory.getLogger(FecruLogoutHandler.class);
	private final AuthenticatorHook authenticatorHook;

	/**
	 * The arguments are stored without null checks, so a null hook only surfaces as an exception
	 * once doLogout runs.
	 */
	@SuppressWarnings("null")
	@Autowired
	public FecruLogoutHandler(
			SamlSsoService samlssoService,
			RunningConfiguration pluginConfiguration,
			AuthenticatorHook authenticatorHook) {
		super(samlssoService, pluginConfiguration);
		this.authenticatorHook = authenticatorHook;
	}

	
	
	@Override
	public void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
		logger.debug("FecruLogoutHandler.doLogout()");
		// Only a debug line precedes delegation; this class does no cleanup of its own before or
		// after the hook.
		this.authenticatorHook.logout(req, resp, tracker);
	}

}
