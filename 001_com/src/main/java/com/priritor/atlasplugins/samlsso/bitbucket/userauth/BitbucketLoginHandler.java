/*
 * Completes a SAML login in Bitbucket by marking the request's existing HTTP session as
 * SSO-authenticated and redirecting the browser. doLogin takes a principal the caller has already
 * resolved, fetches an SSO token for that user id from the token store, and stores the token and
 * an ssoAuthenticated flag in the session. The Bitbucket logout and authentication-failure
 * handlers read that same flag later. The tracker is marked logged in before the redirect is sent.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;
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

	private final SSOTokenStore ssoTokenStore;

	@Autowired
	public BitbucketLoginHandler(SamlSsoService samlSsoService,
			AdditionalAuthenticationService additionalAuthenticationService, PrincipalProvider principalProvider,
			SSOTokenStore ssoTokenStore, @ComponentImport TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
		this.ssoTokenStore = ssoTokenStore;
	}

	@Override
	public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified,
			String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
			throws LoginHandlerException, IOException {

		Principal principal = principalAndModified.getPrincipal();

		// A null principal is rejected with an exception that carries the tracker, before any
		// session state is touched.
		if (principal == null) {
			throw new LoginHandlerException("Principal must not be null", tracker);
		}

		String userid = principal.getName();
		
		logger.info("Starting to log in user {}", StringUtil.sanitize(userid));
		

		String token = ssoTokenStore.getSsoToken(userid);
		// Precondition: the request must already have a session, because getSession(false) returns
		// null rather than creating one.
		HttpSession session = req.getSession(false);
		session.setAttribute("ssoToken",token);
		// Other handlers test only whether this attribute is present, not whether it holds "true".
		session.setAttribute("ssoAuthenticated", "true");

		tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
		// Disables caching so that browsers and proxies do not store and replay the redirect
		// response.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.sendRedirect(redirectUrl);
	}

}
