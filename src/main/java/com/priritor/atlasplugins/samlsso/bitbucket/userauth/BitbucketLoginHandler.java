/*
 * Completes a SAML login in Bitbucket once the principal has been resolved. doLogin requires a
 * non-null principal and gets an SSO token for its name from the inherited token store. It stores
 * the token in the session with ssoAuthenticated set to "true", marks the tracker LOGGED_IN and
 * redirects to the given URL with caching disabled. The ssoAuthenticated attribute is the flag
 * that the logout handler later reads and overwrites.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketLoginHandler extends AbstractLoginHandler {

	private static final Logger logger = LoggerFactory.getLogger(BitbucketLoginHandler.class);

	@Autowired
	public BitbucketLoginHandler(SamlSsoService samlSsoService, AdditionalAuthenticationService additionalAuthenticationService,
			PrincipalProvider principalProvider, @ComponentImport TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
	}

	@Override
	public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified,
			String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LoginHandlerException, IOException {
		Principal principal = principalAndModified.getPrincipal();
		if (principal == null) {
			// Thrown before the session or tracker is touched, and the tracker is carried in the
			// exception.
			throw new LoginHandlerException("Principal must not be null", tracker);
		}

		String userid = principal.getName();

		// The guard skips the sanitizing call when info logging is off; the user id passes through
		// replacePatternBreakingCharacters before it is logged.
		if (logger.isInfoEnabled()) {
			logger.info("Starting to log in user {}", Utils.replacePatternBreakingCharacters(userid));
		}

		// The token is fetched before the session is touched, so if this call throws, no session
		// is created and no attribute is set.
		String token = this.tokenStore.getSsoToken(userid, tracker);
		// The token goes into the session, which is created when the request has none yet.
		HttpSession session = req.getSession(true);
		session.setAttribute("ssoToken", token);
		// Stored as the string "true"; the logout handler checks only whether this attribute is
		// present.
		session.setAttribute("ssoAuthenticated", "true");
		tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);

		// Disables caching of the redirect response before the browser is sent on to redirectUrl.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.sendRedirect(redirectUrl);
	}

}
