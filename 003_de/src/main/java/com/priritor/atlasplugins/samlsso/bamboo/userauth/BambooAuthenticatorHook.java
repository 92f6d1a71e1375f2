/*
 * Connects the SAML SSO login to Bamboo's Seraph login. The constructor takes the authenticator
 * Seraph is configured with and refuses to start unless it is a DefaultAuthenticator or a subclass
 * of it. doAuthoriseUserAndEstablishSession first checks that the Bamboo user exists and is
 * enabled. It then calls the authenticator's non-public authoriseUserAndEstablishSession through
 * reflection to create the session. On success it resets the failed-login count and writes a
 * lastAuthenticated timestamp through the AtlasUserAdapter. Logout runs the superclass logout and
 * then clears the Acegi security context.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.context.SecurityContextHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Bamboo Authenticator Hook
 */
@BambooComponent("AuthenticatorHook")
public class BambooAuthenticatorHook extends AbstractAuthenticatorHook {

	/**
	 * Logger
	 */
	private final Logger logger = LoggerFactory.getLogger(BambooAuthenticatorHook.class);

	/**
	 * Atlassian Bamboo Authenticator
	 */
	private final DefaultAuthenticator authenticator;

	/**
	 * Atlassian Bamboo auth. Context
	 */
	private final BambooAuthenticationContext bambooAuthenticationContext;

	/**
	 * Atlassian Bamboo user manager
	 */
	private final BambooUserManager bambooUserManager;

	/**
	 * Atlas user adapter
	 */
	private final AtlasUserAdapter atlasUserAdapter;

	/**
	 * Constructor
	 *
	 * @param bambooAuthenticationContext Atlassian Bamboo auth. Context
	 * @param bambooUserManager Atlassian Bamboo user manager
	 * @param atlasUserAdapter User Adapter
	 */
	@Autowired
	public BambooAuthenticatorHook(
			@BambooImport BambooAuthenticationContext bambooAuthenticationContext,
			@BambooImport BambooUserManager bambooUserManager,
			AtlasUserAdapter atlasUserAdapter) {
		this.bambooAuthenticationContext = bambooAuthenticationContext;
		this.bambooUserManager = bambooUserManager;
		this.atlasUserAdapter = atlasUserAdapter;
		// Reads the authenticator from the Seraph security configuration; every later call in this
		// class goes through this one instance.
		final Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		// instanceof also accepts subclasses of DefaultAuthenticator; anything else stops bean
		// creation, with a tracker labelled INITIAL because no login request exists yet.
		if (!(originalAuthenticator instanceof DefaultAuthenticator)) {
			throw new AuthenticatorHookException(
					"This authenticator of type "
							+ originalAuthenticator.getClass().getCanonicalName()
							+ " is not a DefaultAuthenticator.",
					new AuthenticationTrackerImpl("INITIAL"));
		}
		// Kept typed as DefaultAuthenticator so the reflective call below can target the method
		// declared on that class.
		authenticator = (DefaultAuthenticator) originalAuthenticator;
	}

	@Override
	public boolean isLoggedInUser(
			final HttpServletRequest httpServletRequest) {
		// Ignores the request argument and asks Bamboo's authentication context whether a user is
		// set.
		return bambooAuthenticationContext.getUser() != null;
	}

	@Override
	public String getAuthenticatorClass() {
		// Reports the runtime subclass rather than DefaultAuthenticator, so the name comparisons
		// below can tell configured authenticators apart.
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isCrowdAuthenticator() {
		// Exact name match, so a subclass of this authenticator does not count as Crowd.
		return Objects.equals(getAuthenticatorClass(), "com.atlassian.crowd.integration.seraph.v25.BambooAuthenticator");
	}

	@Override
	public boolean isDenyPasswordAuthenticator() {
		return Objects.equals(
				authenticator.getClass().getCanonicalName(),
				"de.priritor.samlsso.authenticator.BambooDenyPasswordAuthenticator");
	}

	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		return Objects.equals(
				authenticator.getClass().getCanonicalName(),
				"de.priritor.samlsso.authenticator.BambooDenyPasswordForSysadminsAuthenticator");
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(
			final HttpServletRequest httpServletRequest,
			final HttpServletResponse httpServletResponse,
			final Principal principal,
			final boolean sdCustomerLogin,
			final AuthenticationTracker tracker) {
		// getDeclaredMethod only finds methods declared on this exact class, so the lookup uses
		// DefaultAuthenticator; invoke still runs a subclass override through normal dynamic
		// dispatch.
		final Class<?> authenticatorClass = DefaultAuthenticator.class;
		if (principal == null) {
			this.logger.error("Principal must not be null!");
			return false;
		}

		// check if the user is disabled
		final BambooUser bambooUser = this.bambooUserManager.getBambooUser(principal.getName());
		// A missing or disabled user throws with the tracker, unlike a null principal, which only
		// logs and returns false.
		if (bambooUser == null) {
			throw new AuthenticatorHookException("BambooUser is null", tracker);
		}
		if (!bambooUser.isEnabled()) {
			throw new AuthenticatorHookException("BambooUser is not enabled", tracker);
		}

		this.logger.debug("Principal name is: {}, class is: {}", principal.getName(), principal.getClass().getCanonicalName());

		try {
			final String methodName = "authoriseUserAndEstablishSession";
			final Class<?>[] parameterTypes = {HttpServletRequest.class, HttpServletResponse.class, Principal.class};
			final Object[] parameters = {httpServletRequest, httpServletResponse, principal};
			final Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			// Needed because the method is not public; without it invoke throws
			// IllegalAccessException, which is wrapped below.
			methodToInvoke.setAccessible(true);
			final Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			// Guards the cast below, since reflection boxes a primitive boolean result as Boolean.
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException(
						"Authenticator method did not return a boolean, but a "
								+ returnValue.getClass().getCanonicalName(),
						tracker);
			}
			final boolean authenticated = (Boolean) returnValue;
			this.logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);
			if (authenticated) {
				// Fetched by bean name from the container at call time rather than injected
				// through the constructor.
				final LoginInformationManager loginInformationManager = (LoginInformationManager) ContainerManager.getComponent(
						"loginInformationManager");
				// Clears the user's failed-login counter, because this login succeeded without a
				// password check.
				loginInformationManager.resetFailedLoginAttemptsCount(principal.getName());
				final AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(
						AtlasUserReference.create("ATTR_NAME", principal.getName(), -1L));
				if (readResult.isSuccess()) {
					final Optional<AtlasUser> readUserOpt = readResult.getResultingUser();
					// The update targets the directory in which the read found the user and stores
					// the current epoch milliseconds as a one-element string array.
					final AtlasUser toUpdate = AtlasUser.builder()
							.findBy("ATTR_NAME", principal.getName())
							.in(readUserOpt.get().getReference().getDirectoryId())
							.with("lastAuthenticated", new String[]{String.valueOf(System.currentTimeMillis())})
							.build();
					final AtlasUserResult updateResult = atlasUserAdapter.update(toUpdate);
					// A failed read or update only adds a warning to the tracker; the
					// authentication result is still returned unchanged.
					if (!updateResult.isSuccess()) {
						tracker.add(
								logger,
								SAMLAuthenticationTracker.Level.WARNING,
								"Updating {} at {} failed: {}",
								new Object[]{"lastAuthenticated", principal.getName(), Utils.asJson(updateResult)});
					} else {
						tracker.add(
								logger,
								SAMLAuthenticationTracker.Level.DEBUG,
								"Updated {}: {}",
								new Object[]{"lastAuthenticated", Utils.asJson(readResult)});
					}
				} else {
					tracker.add(
							this.logger,
							SAMLAuthenticationTracker.Level.WARNING,
							"Reading AtlasUser for updating {} failed: {}",
							new Object[]{"lastAuthenticated", Utils.asJson(readResult)});
				}
			}
			return authenticated;
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
			// Reflection failures are wrapped with the tracker so the caller sees them as a hook
			// failure.
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so that the exception thrown by the authenticator
			// itself is reported.
			throw new AuthenticatorHookException(e.getCause(), tracker);
		}
	}

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public boolean logout(
			final HttpServletRequest req,
			final HttpServletResponse resp,
			final AuthenticationTracker tracker) {
		final boolean logoutSuccessful = super.logout(req, resp, tracker);
		// Runs after the superclass logout, so the Acegi context is cleared even if that logout
		// reports failure, and the superclass result is still returned.
		SecurityContextHolder.clearContext();
		return logoutSuccessful;
	}

}
