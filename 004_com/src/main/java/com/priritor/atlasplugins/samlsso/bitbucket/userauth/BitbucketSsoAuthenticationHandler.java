/*
 * Authenticates Bitbucket requests from an SSO token held in the HTTP session, and starts SAML
 * single logout. authenticate reads the session attribute "ssoToken", maps it to a user id through
 * SSOTokenStore and returns the matching user. When there is no session, no token or no user id,
 * checkIfNonSAMLIsAllowed either passes the request on by returning null or rejects password login
 * by throwing. validateAuthentication expires the login once the "ssoAuthenticated" session
 * attribute holds anything but "true". logout uses the session's "tracker" id to find or create a
 * tracker, then hands it to the SAML wrapper.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.ExpiredAuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.auth.NoAccessAuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketSsoAuthenticationHandler")
public class BitbucketSsoAuthenticationHandler implements HttpAuthenticationHandler, HttpLogoutHandler {

    /**
     * Session attribute keys: the SSO token read by authenticate, and the flag checked by
     * validateAuthentication; package-private so code in this package can use the same names.
     */
    static final String SSO_TOKEN_NAME = "ssoToken";
    static final String SSO_AUTHENTICATED = "ssoAuthenticated";
    /**
     * Members of this group may still log in with a password when password authentication is
     * blocked.
     */
    private static final String PASSWORD_AUTH_GROUP_NAME = "allow-password-login";
    /**
     * Request attribute that authenticate sets to the container's remote user once an SSO user is
     * found; the value may be null.
     */
    private static final String KEY_CONTAINER_AUTH_NAME = "auth.container.remote-user";
    
    private static final Logger logger = LoggerFactory.getLogger(BitbucketSsoAuthenticationHandler.class);
    
    private final UserService userService;
    private final SSOTokenStore ssoTokenStore;
    private final SamlSsoService samlSsoService;
    private final BitbucketLogoutHandler logoutHandler;
    private final AuthenticationTrackerRepository trackerRepository;
    private final PermissionService permissionService;
    private final SecurityService securityService;
    
    @Autowired
    public BitbucketSsoAuthenticationHandler(
    		@BitbucketImport UserService userService, @BitbucketImport PermissionService permissionService,
			@BitbucketImport SecurityService securityService, SSOTokenStore ssoTokenStore,
    		SamlSsoService samlSsoService, BitbucketLogoutHandler logoutHandler, AuthenticationTrackerRepository trackerRepository) {

        this.userService = userService;
        this.ssoTokenStore = ssoTokenStore;
        this.samlSsoService = samlSsoService;
        this.logoutHandler = logoutHandler;
		this.trackerRepository = trackerRepository;
		this.permissionService = permissionService;
		this.securityService = securityService;
	}
    
	/**
	 * Returns null when authenticate finds no user; otherwise wraps the user in an
	 * AuthenticationResult with no extra properties.
	 */
	@Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext authenticationContext) {
    	ApplicationUser applicationUser = authenticate(authenticationContext);
    	if (applicationUser == null) {
    		return null;
    	}
        return new AuthenticationResult.Builder(applicationUser).build();
    }
    
    @Nullable
    @Override
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext)
    {
    	logger.debug("BitbucketSsoAuthenticationHandler Authentication started.");

    	HttpServletRequest request = httpAuthenticationContext.getRequest();
    	String remoteUser = request.getRemoteUser();
    	if(logger.isDebugEnabled()) {
    		logger.debug("remoteUser is {}", StringUtil.sanitize(remoteUser));
		}

    	// getSession(false) does not create a session, so a request without one can carry no token
    	// and goes straight to the non-SAML check.
    	HttpSession session = request.getSession(false);
    	logger.debug("session is {}", session);

    	if (session == null) {
    		return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
    	}
    	String ssotoken = (String) session.getAttribute(SSO_TOKEN_NAME);
    	String userFromContext = httpAuthenticationContext.getUsername();

    	logger.debug("User from context is {}", userFromContext);

    	if (ssotoken == null) {
    		return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
    	}
    	
    	logger.debug("Retrieved samlssotoken from request.");
    	// A token the store does not know yields null and is treated like a missing token, not as
    	// an error.
    	String userid = ssoTokenStore.getUseridFromSsoToken(ssotoken);
    	if (userid == null) {
    		logger.debug("No userid found for samlssotoken, cancelling authentication.");
    		return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
    	}
    	ApplicationUser user = userService.getUserByName(userid);
    	if (user != null) {
    		request.setAttribute(KEY_CONTAINER_AUTH_NAME, remoteUser);
    		logger.debug("User {} found, returning user for authentication.", user.getName());
    		return user;
    	}
    	
    	// Here the token resolved to a user id but no account exists, so this is a hard failure
    	// rather than a fallback to other login methods.
    	if (logger.isErrorEnabled()) {
    		logger.error("User {} not found. Container-provided authentication failed.", StringUtil.sanitize(request.getRemoteUser()));
    	}
        String message = "The user '" + userid + "' was not found in any configured user directory.";
        throw new NoAccessAuthenticationException(new KeyedMessage("user not found", message, message));
    }

	@Override
	public void validateAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext)
	{
		HttpServletRequest request = httpAuthenticationContext.getRequest();
		HttpSession session = request.getSession(false);
		if (session == null) {
			return;
		}
		// A missing attribute passes. Any other value, e.g. "false", removes the attribute and
		// throws, so a second call in the same session passes again.
		String ssoAuthenticated = (String) session.getAttribute(SSO_AUTHENTICATED);
		if (ssoAuthenticated != null && !ssoAuthenticated.equals("true")) {
			logger.info("SAML SingleSignOn authentication no longer valid.");
			session.removeAttribute(SSO_AUTHENTICATED);
            String expiredMessage = "The authentication is no longer valid.";
            throw new ExpiredAuthenticationException(new KeyedMessage("ssoNoLongerValid", expiredMessage, expiredMessage));
		}
	}

	/**
	 * Returns null to let other authentication proceed, or throws
	 * OnlySAMLAuthenticationAllowedException. The checks run in order: token access, no username,
	 * blocking switched off, unknown user, system admin, group member; each of these returns null.
	 * Example: with blocking on, a known user who is neither admin nor in allow-password-login
	 * reaches the throw.
	 */
	@Nullable
	private ApplicationUser checkIfNonSAMLIsAllowed(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
		if ("token".equals(httpAuthenticationContext.getMethod())) {
			logger.debug("Accessing via token, passing authentication request through.");
			return null;
		}
		
		String userid = httpAuthenticationContext.getUsername();
		if (userid == null) {
			return null;
		}
		
		if (!samlSsoService.getRunningConfiguration().isBlockPasswordAuthentication()) {
			return null;
		}
		// Non-SAML authentication is blocked, we have a username, check if it's allowed for this user:

		// Check for system admin by user, no session or request needed for that
		ApplicationUser applicationUser = userService.getUserByName(userid);
		if (applicationUser == null) {
			logger.warn("Applicationuser for {} is null, returning null", userid);
			return null;
		}
		if (permissionService.hasGlobalPermission(applicationUser, Permission.SYS_ADMIN)) {
			logger.debug("User is allowed to do non-SAML-authentication");
			return null;
		}

		// Runs the group lookup inside a SYS_ADMIN permission scope from SecurityService, so the
		// lookup does not depend on the permissions of the request being authenticated.
		boolean isUserInGroup = securityService.withPermission(Permission.SYS_ADMIN, "Group check")
				.call(() -> userService.isUserInGroup(applicationUser, PASSWORD_AUTH_GROUP_NAME));

		if (isUserInGroup) {
			logger.debug("User is allowed to do non-SAML-authentication, is in group {}", PASSWORD_AUTH_GROUP_NAME);
    		return null;
    	}
		throw new OnlySAMLAuthenticationAllowedException();
	}

	@Override
	public void logout(@Nonnull ApplicationUser user, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
    {
    	// A session without a "tracker" id is taken as a non-SAML session and no single logout
    	// starts. With no session, or an id the repository cannot resolve, a new tracker is
    	// created so logout still proceeds.
    	HttpSession session = request.getSession(false);
		SAMLAuthenticationTracker tracker = null;
    	if (session != null) {
    		String trackerId = (String) session.getAttribute("tracker");
    		if (trackerId == null) {
        		logger.debug("No Tracker id in session, assuming this is no SAML-session, we're done here."); 
    			return;
    		}
    		tracker = trackerRepository.get(trackerId, false);
    	}
    	if (tracker == null) {
    		tracker = trackerRepository.create();
    	}

		logger.debug("Logging out user.");
                
        // Failures are only logged and not rethrown, so the platform's logout is not interrupted.
        try {
        	samlSsoService.getSamlWrapper().initiateSingleLogout(request, response, logoutHandler, tracker);
        } catch (SAMLWrapperException | ServletException | IOException | LogoutHandlerException e) {
            logger.error("Initiating single logout failed.", e);
		}
    }
}
