/*
 * Handles logout for Bitbucket in two steps: doLogout updates an existing session and the
 * authentication tracker, and showLoggedOutPage picks where the browser is sent afterwards. The
 * ssoAuthenticated session attribute, which the login handler sets, is the state the two share.
 * doLogout only changes its value to "false" and leaves it present, so showLoggedOutPage still
 * treats a session that logged in through SSO as an SSO session.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketLogoutHandler extends AbstractLogoutHander {

	private static final Logger logger = LoggerFactory.getLogger(BitbucketLogoutHandler.class);

	@Autowired
	public BitbucketLogoutHandler(SamlSsoService samlssoService, RunningConfiguration pluginConfiguration) {
		super(samlssoService, pluginConfiguration);
	}

	@Override
	protected void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
		// Passing false means no session is created just to log out; with no session, nothing
		// changes and the tracker keeps its current status.
		HttpSession session = req.getSession(false);
		if (session != null) {
			logger.info("Handle logout, removing attribute from session.");
			// Only a session that already carries the flag is updated, so sessions that never used
			// SSO stay without it.
			if (session.getAttribute("ssoAuthenticated") != null) {
				session.setAttribute("ssoAuthenticated", "false");
			}
			tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_OUT);
		}
	}

	@Override
	public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages) throws IOException {
		HttpSession session = req.getSession(false);
		boolean isSSO = false;
		if (session != null) {
			isSSO = session.getAttribute("ssoAuthenticated") != null;
		}

		boolean redirect;
		// Example: with REDIRECT_SSO_ONLY and a session whose flag was set to "false" by doLogout,
		// redirect is still true, because only presence is checked; any value other than the two
		// named cases gives no redirect.
		switch (pluginConfiguration.getOverrideLoggedOutUrlMethod()) {
			case REDIRECT_ALL:
				redirect = true;
				break;
			case REDIRECT_SSO_ONLY:
				redirect = isSSO;
				break;
			default:
				redirect = false;
		}

		// Disables caching so the browser does not show a stored page from before the logout.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");

		if (redirect) {
			// A configured logout URL takes precedence; without one, the plugin's relative
			// logged-out page is used.
			if (pluginConfiguration.getLogoutUrl() != null) {
				logger.debug("Redirecting to {}", pluginConfiguration.getLogoutUrl());
				resp.sendRedirect(pluginConfiguration.getLogoutUrl());
			} else {
				String loggedOutPageUrl = samlSsoService.getRelativeLoggedOutPageUrl();
				logger.debug("Redirecting to {}", loggedOutPageUrl);
				resp.sendRedirect(loggedOutPageUrl);
			}
		} else {
			// When no redirect applies, the user is sent to the canonical base URL of the
			// application.
			logger.debug("Redirecting to {}", samlSsoService.getCanonicalBaseUrl());
			resp.sendRedirect(samlSsoService.getCanonicalBaseUrl());
		}
	}

}
