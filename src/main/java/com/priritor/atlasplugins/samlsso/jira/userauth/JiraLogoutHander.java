/*
 * Logs a user out of Jira by first expiring both service desk cookie names and then running the
 * shared hook-based logout. It is marked @Primary, so Spring picks it wherever several logout
 * handler beans would qualify.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;

@JiraComponent
@Primary
public class JiraLogoutHander extends AuthenticatorHookBasedLogoutHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraLogoutHander.class);
	
	@Autowired
	public JiraLogoutHander(JiraSamlSsoService samlssoService, RunningConfiguration pluginConfiguration,
			AuthenticatorHook authenticatorHook) {
		super(samlssoService, pluginConfiguration, authenticatorHook);
	}

	@Override
	public void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
		logger.debug("Clearing Service Desk cookie");
        // Each cookie is expired with max age 0, an empty value and the same path "/" used when it
        // was set. A browser replaces a stored cookie only when name, domain and path all match.
        // HttpOnly and Secure match the login cookie.
        Cookie clearCookieUnencoded = new Cookie(JiraLoginHandler.SDCOOKIENAME_UNENCODED, "");
        clearCookieUnencoded.setMaxAge(0);
        clearCookieUnencoded.setPath("/");
        clearCookieUnencoded.setHttpOnly(true);
        clearCookieUnencoded.setSecure(samlSsoService.isHttps());
        resp.addCookie(clearCookieUnencoded);

        Cookie clearCookie = new Cookie(JiraLoginHandler.SDCOOKIENAME, "");
        clearCookie.setMaxAge(0);
        clearCookie.setPath("/");
        clearCookie.setHttpOnly(true);
        clearCookie.setSecure(samlSsoService.isHttps());
        resp.addCookie(clearCookie);
        // The expiring cookies are added before the base logout runs, because headers added after
        // the response is committed, for example by a redirect, are ignored.
        super.doLogout(req, resp, tracker);
	}
}
