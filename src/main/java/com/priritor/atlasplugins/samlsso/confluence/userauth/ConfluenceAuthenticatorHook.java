/*
 * Connects the SAML single sign-on flow to Confluence's Seraph login. It takes the configured
 * DefaultAuthenticator once, at construction, and later calls its protected
 * authoriseUserAndEstablishSession through reflection, so a principal who is already identified
 * gets a normal Confluence session. Before that call the user must exist in Confluence and be
 * active. After a successful call the login manager records the login and a lastAuthenticated
 * timestamp is stored as a Crowd user attribute. Checks on the authenticator's class name report
 * which authenticator variant is installed.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.dao.application.ApplicationDAO;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent("authenticatorHook")
public class ConfluenceAuthenticatorHook extends AbstractAuthenticatorHook {
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceAuthenticatorHook.class);

	/**
	 * The Seraph authenticator that is active when this component is built. Every type check and
	 * every reflective login goes through this instance, so a later change to the security
	 * configuration is not seen here.
	 */
	private DefaultAuthenticator authenticator;
	
	private LoginManager loginManager;
	private UserAccessor userAccessor;
	
	private CrowdService crowdService;
	private DirectoryManager directoryManager;
	private ApplicationService applicationService;
	private ApplicationDAO applicationDao;
	private DirectoryInstanceLoader directoryLoader;
	private EventPublisher eventPublisher;

	@Autowired
	public ConfluenceAuthenticatorHook(@ConfluenceImport TransactionTemplate transactionTemplate, 
									   @ConfluenceImport LoginManager loginManager,
									   @ConfluenceImport UserAccessor userAccessor,
									   @ConfluenceImport CrowdService crowdService,
									   @ConfluenceImport DirectoryManager directoryManager) {
		logger.debug("Creating ConfluenceAuthenticatorHook...");
		
		this.loginManager = loginManager;
		this.userAccessor = userAccessor;
		this.crowdService = crowdService;
		this.directoryManager = directoryManager;

		// Construction fails with AuthenticatorHookException, carrying a tracker named INITIAL,
		// unless the configured authenticator is a DefaultAuthenticator or a subclass of it. The
		// reflective login needs the method declared on DefaultAuthenticator.
		final Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if (originalAuthenticator instanceof DefaultAuthenticator) {
			authenticator = (DefaultAuthenticator) originalAuthenticator;
		} else
			throw new AuthenticatorHookException("This authenticator of type " + originalAuthenticator.getClass().getCanonicalName() + "is not a DefaultAuthenticator.", new AuthenticationTrackerImpl("INITIAL"));
	}

	@Override
	public boolean isCrowdAuthenticator() {		
		// Compares exact canonical names, so a subclass of the Crowd SSO authenticator does not
		// match. Objects.equals also copes with a null canonical name, which anonymous and local
		// classes have.
		return Objects.equals(getAuthenticatorClass(), "com.atlassian.confluence.user.ConfluenceCrowdSSOAuthenticator");
	}

	@Override
	public boolean isDenyPasswordAuthenticator() {
		// An exact class-name match, so only this class counts and its subclasses do not.
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordAuthenticator");
	}

	@Override
	public boolean isNoSysadminDenyPasswordAuthenticator() {
		// The same exact-name rule applies here; the two deny-password checks never both return
		// true.
		return Objects.equals(authenticator.getClass().getCanonicalName(), "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordForSysadminsAuthenticator");
	}
	
	@Override
	public String getAuthenticatorClass() {
		return authenticator.getClass().getCanonicalName();
	}

	@Override
	public boolean isLoggedInUser(HttpServletRequest request) {
		// Reads Confluence's thread-bound user instead of the request, so the request argument
		// plays no part and the result reflects whoever is bound to the current thread.
		return AuthenticatedUserThreadLocal.get() != null;
	}

	@Override
	public boolean doAuthoriseUserAndEstablishSession(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean sdCustomerLogin, AuthenticationTracker tracker) {
		// getDeclaredMethod only finds methods declared on that exact class, so the lookup uses
		// DefaultAuthenticator. Method.invoke still dispatches virtually, so an override in the
		// configured subclass is what runs.
		final Class<?> authenticatorClass = DefaultAuthenticator.class;

		// A null principal returns false with an error log, while an unknown or deactivated user
		// throws.
		if (principal == null) {
			logger.error("Principal must not be null!");
			return false;
		}

		// The user must already exist under the principal's name; this method creates no users.
		ConfluenceUser confluenceUser = userAccessor.getUserByName(principal.getName());
		if(confluenceUser == null) {
			throw new AuthenticatorHookException("ConfluenceUser is null", tracker);
		}
		if(userAccessor.isDeactivated(confluenceUser)) {
			throw new AuthenticatorHookException("User is not enabled", tracker);
		}

		// If debug logging is enabled, log the principal's name and class.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Principal name is: %s, class is: %s", principal.getName(), principal.getClass().getCanonicalName()));
		}

		try {
			String DIRECT_LOGIN = "com.atlassian.confluence.login.direct";
			// The direct-login flag is set on the request before the authenticator runs, so the
			// authenticator can see it during the call.
			httpServletRequest.setAttribute(DIRECT_LOGIN, true);
			String methodName = "authoriseUserAndEstablishSession";
			Class<?>[] parameterTypes = new Class<?>[] { HttpServletRequest.class, HttpServletResponse.class, Principal.class };
			Object[] parameters = new Object[] { httpServletRequest, httpServletResponse, principal };
			Method methodToInvoke = authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
			// Needed because the method is protected on DefaultAuthenticator, which lives in
			// another package.
			methodToInvoke.setAccessible(true);
			Object returnValue = methodToInvoke.invoke(authenticator, parameters);
			// Any return type other than Boolean is turned into an AuthenticatorHookException.
			if (!(returnValue instanceof Boolean))
				throw new AuthenticatorHookException("Authenticator method did not return a boolean, but a " + returnValue.getClass().getCanonicalName(), tracker);

			boolean authenticated = (Boolean)returnValue;
			if (logger.isDebugEnabled())
				logger.debug("authoriseUserAndEstablishSession returned {}", authenticated);
			if (authenticated) {
				// Runs only after Seraph has accepted the principal, so failed attempts never
				// reach the login manager here.
				loginManager.onSuccessfulLoginAttempt(principal.getName(), httpServletRequest);
				User user = crowdService.getUser(principal.getName());
				// The value is the current time in milliseconds since the epoch, written as a
				// decimal string inside a one-element set under the key lastAuthenticated.
				Map<String, Set<String>> attrMap = Collections.singletonMap("lastAuthenticated", 
						Collections.singleton(String.valueOf(new Date().getTime())));
				// A failure to store the attribute is recorded on the tracker as a warning and
				// does not undo the login; the method still returns true.
				try {
					directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(), attrMap);
				} catch (Exception e) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Setting lastAuthenticatedAttribute failed");
					tracker.add(e);
				}
			}
			return authenticated;
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
			throw new AuthenticatorHookException(e, tracker);
		} catch (InvocationTargetException e) {
			throw new AuthenticatorHookException(e.getCause(), (tracker));
		}
	}

	/**
	 * This function is no longer used in confluence. 
	 */
	private void triggerUserAuthenticatedEvent(Application application, Directory directory, com.atlassian.crowd.model.user.User user) {
		if (logger.isDebugEnabled())
			logger.debug(String.format("Firing UserAuthenticatedEvent for User %s in Directory %s", user.getName(), directory.getName()));

		getEventPublisher().publish(new UserAuthenticatedEvent(getApplicationService(), directory, application, user));
	}

	/**
	 * Looked up by bean name from the container on first use and cached in the field afterwards.
	 */
	private ApplicationService getApplicationService() {
		if (applicationService == null) {
			applicationService = (ApplicationService)ContainerManager.getComponent("crowdApplicationService");
		}
		return applicationService;
	}
	
	private ApplicationDAO getApplicationDao() {
		if (applicationDao == null)
			applicationDao = (ApplicationDAO)ContainerManager.getComponent("embeddedCrowdApplicationDao");
		return applicationDao;
	}
	
	private Iterable<Directory> getActiveLdapDirectories(Application application) {
		Iterable<Directory> delegatingOrConnectorDirs = 
				Iterables.filter(
						Iterables.transform(application.getDirectoryMappings(),
							new Function<DirectoryMapping, Directory>() {
								@Override
								public Directory apply(DirectoryMapping from) {
									return from.getDirectory();
								}
							}
							),
						new Predicate<Directory>() {
							@Override
							public boolean apply(Directory from) {
								return from.isActive() && (from.getType().equals(DirectoryType.DELEGATING) || from.getType().equals(DirectoryType.CONNECTOR));
							}
		});
		return delegatingOrConnectorDirs;
	}
	
	private DirectoryInstanceLoader getDirectoryLoader() {
		if (directoryLoader == null)
			directoryLoader = (DirectoryInstanceLoader)ContainerManager.getComponent("directoryInstanceLoader");		
		return directoryLoader;
	}
	
	private EventPublisher getEventPublisher() {
		if (eventPublisher == null)
			eventPublisher = (EventPublisher)ContainerManager.getInstance().getContainerContext().getComponent("eventPublisher");
		return eventPublisher;
	}

	@Override
	protected DefaultAuthenticator getAuthenticator() {
		return authenticator;
	}
}
