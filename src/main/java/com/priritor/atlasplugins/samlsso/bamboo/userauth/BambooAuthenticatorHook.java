/*
 * Bridges SAML single sign-on into Bamboo's Seraph authentication by driving the configured
 * DefaultAuthenticator directly. The constructor captures the authenticator from the Seraph
 * security config once and rejects any other type, so every later method works on that instance.
 * doAuthoriseUserAndEstablishSession checks that the Bamboo user exists and is enabled. It then
 * reflectively calls the authenticator's authoriseUserAndEstablishSession to create the session.
 * On success it resets the failed-login count and writes a lastAuthenticated timestamp through the
 * AtlasUser adapter. Logout delegates to the base class and then clears the Acegi security
 * context.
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
import de.priritor.commons.util.JSONUtil;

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

@BambooComponent("AuthenticatorHook")
public class BambooAuthenticatorHook extends AbstractAuthenticatorHook {

    private final Logger logger = LoggerFactory.getLogger(BambooAuthenticatorHook.class);

    private final DefaultAuthenticator authenticator;
    private final BambooAuthenticationContext bambooAuthenticationContext;
    private final BambooUserManager bambooUserManager;
    private final AtlasUserAdapter atlasUserAdapter;

    @Autowired
    public BambooAuthenticatorHook(@BambooImport BambooAuthenticationContext bambooAuthenticationContext,
            @BambooImport BambooUserManager bambooUserManager, AtlasUserAdapter atlasUserAdapter) {
        this.bambooAuthenticationContext = bambooAuthenticationContext;
        this.bambooUserManager = bambooUserManager;
        this.atlasUserAdapter = atlasUserAdapter;

        // The authenticator is resolved when the component is constructed. Subclasses of
        // DefaultAuthenticator pass the instanceof check. Any other type makes construction fail
        // with an exception built on a fresh tracker labelled INITIAL.
        final Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        if (originalAuthenticator instanceof DefaultAuthenticator) {
			authenticator = (DefaultAuthenticator) originalAuthenticator;
        } else {
            throw new AuthenticatorHookException("This authenticator of type "
                    + originalAuthenticator.getClass().getCanonicalName() + " is not a DefaultAuthenticator.",
                    new AuthenticationTrackerImpl("INITIAL"));
        }
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // Login state comes only from Bamboo's authentication context; the request argument is not
        // consulted.
        return bambooAuthenticationContext.getUser() != null;
    }

	@Override
	public String getAuthenticatorClass() {
		// Returns the runtime class name of the captured instance, which may be a
		// DefaultAuthenticator subclass; the three checks below identify such subclasses by this
		// name.
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isCrowdAuthenticator() {
		// This is an exact name match, so a further subclass of the Crowd authenticator is not
		// recognised.
		return Objects.equals(getAuthenticatorClass(), "com.atlassian.crowd.integration.seraph.v25.BambooAuthenticator");
	}

	@Override
	public boolean isDenyPasswordAuthenticator() {
		return Objects.equals(authenticator.getClass().getCanonicalName(),
				"de.priritor.samlsso.authenticator.BambooDenyPasswordAuthenticator");
	}

	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		return Objects.equals(authenticator.getClass().getCanonicalName(),
				"de.priritor.samlsso.authenticator.BambooDenyPasswordForSysadminsAuthenticator");
	}

    @Override
	public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, Principal principal, boolean sdCustomerLogin,
			AuthenticationTracker tracker) {
		// The method is looked up on DefaultAuthenticator itself because getDeclaredMethod finds
		// only methods declared on that exact class. Invoking it on the captured instance still
		// dispatches to a subclass override, if one exists.
		final Class<?> authenticatorClass = DefaultAuthenticator.class;

		// A null principal returns false instead of throwing, unlike the missing-user and
		// disabled-user cases below.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}

		final BambooUser bambooUser = bambooUserManager.getBambooUser(principal.getName());

		// The user must exist in Bamboo and be enabled before any session is established; either
		// failure aborts with the tracker attached.
		if (Objects.isNull(bambooUser)) {
			throw new AuthenticatorHookException("BambooUser is null", tracker);
		} else if (!bambooUser.isEnabled()) {
			throw new AuthenticatorHookException("BambooUser is not enabled", tracker);
		}

		logger.debug("Principal name is: {}, class is: {}", principal.getName(), principal.getClass().getCanonicalName());

		try {
			String methodName = "authoriseUserAndEstablishSession";
			final Class<?>[] parameterTypes = new Class[] { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
			final Object[] parameters = new Object[] { httpServletRequest, httpServletResponse, principal };
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			// setAccessible lets the reflective call proceed even when the declared method is not
			// public. A SecurityException raised here is wrapped by the first catch below.
			methodToInvoke.setAccessible(true);

			Object returnValue = methodToInvoke.invoke(authenticator, parameters);

			// The reflective result must be a Boolean before it is unboxed into the return value.
			if (!(returnValue instanceof Boolean)) {
				throw new AuthenticatorHookException(
						"Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName(),
						tracker);
			}

			boolean authenticated = (boolean) returnValue;

			logger.debug("{} returned {}", methodName, authenticated);

			if (authenticated) {
				// Runs only on success: fetches Bamboo's login information manager from the
				// container by bean name and clears the failed-login counter for this user name.
				LoginInformationManager loginInformationManager = (LoginInformationManager) ContainerManager
						.getComponent("loginInformationManager");
				loginInformationManager.resetFailedLoginAttemptsCount(principal.getName());

				// read user to figure out directory id
				AtlasUserResult readResult = atlasUserAdapter
						.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", principal.getName(), -1L));

				// Problems with this timestamp bookkeeping are only logged on the tracker; they
				// never change the value returned to the caller.
				if (readResult.getOperation() != AtlasUserResult.Operation.FAILED) {
					Optional<AtlasUser> readUserOpt = readResult.getResultingUser();

					// generate user update
					final AtlasUser toUpdate = AtlasUser.builder().findBy("ATTR_NAME", principal.getName())
							.in(readUserOpt.get().getReference().getDirectoryId())
							.with("lastAuthenticated", String.valueOf(System.currentTimeMillis())).build();

					// update timestamp
					final AtlasUserResult updateResult = atlasUserAdapter.update(toUpdate);
					if (updateResult.getOperation() == AtlasUserResult.Operation.FAILED) {
						tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Updating {} at {} failed: {}",
								"lastAuthenticated", principal.getName(),
								JSONUtil.asJson(updateResult));
					} else {
						tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Updated {}: {}",
								"lastAuthenticated", JSONUtil.asJson(readResult));

					}
				} else {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
							"Reading AtlasUser for updating {} failed: {}",
							"lastAuthenticated", JSONUtil.asJson(readResult));

				}
			}

			return authenticated;
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | SecurityException e) {
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			throw new AuthenticatorHookException(e.getCause(), tracker);
		}
	}

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public boolean logout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
		boolean logoutSuccessful = super.logout(req, resp, tracker);
		// Clearing the Acegi context after the base logout removes the security context from the
		// current thread as well.
		SecurityContextHolder.clearContext();
		return logoutSuccessful;
	}
}
