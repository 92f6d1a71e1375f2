/*
 * Bitbucket authentication and logout hook that enforces SAML single sign-on. A web request whose
 * session holds an SSO token is resolved to a user through SSOTokenStore. Any other request goes
 * to checkIfNonSAMLIsAllowed, which returns null so other handlers can proceed for token access,
 * anonymous requests, unblocked password login, unknown users, system admins and members of a
 * fixed group, and throws otherwise. validateAuthentication ends sessions whose SSO flag holds
 * anything but "true". logout starts SAML single logout with the session's tracker or a new one.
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
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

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

//HttpAuthenticationHandler to differentiate whether SAMLSSO has been used.
@BitbucketComponent("BitbucketSsoAuthenticationHandler") // context injection
public class BitbucketSsoAuthenticationHandler implements HttpAuthenticationHandler, HttpLogoutHandler {

    /**
     * Session attribute keys that this class only reads: the token in authenticate, the flag in
     * validateAuthentication.
     */
    static final String SSO_TOKEN_NAME = "ssoToken";
    static final String SSO_AUTHENTICATED = "ssoAuthenticated";

    // Users in this group are allowed to log in via password
    private static final String PASSWORD_AUTH_GROUP_NAME = "allow-password-login";

    /**
     * Request attribute key under which authenticate stores the container's remote user after a
     * successful SAML lookup.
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
    public BitbucketSsoAuthenticationHandler(@BitbucketImport UserService userService, @BitbucketImport PermissionService permissionService, @BitbucketImport SecurityService securityService,
    		SamlSsoService samlSsoService, BitbucketLogoutHandler logoutHandler, AuthenticationTrackerRepository trackerRepository) {
        this.userService = userService;
        this.ssoTokenStore = SSOTokenStore.getInstance();
        this.samlSsoService = samlSsoService;
        this.logoutHandler = logoutHandler;
        this.trackerRepository = trackerRepository;

        this.permissionService = permissionService;
        this.securityService = securityService;
    }

    @Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext authenticationContext) {
        // A found user is wrapped in a plain AuthenticationResult. Exceptions thrown by
        // authenticate reach the caller unchanged.
        ApplicationUser applicationUser = authenticate(authenticationContext);
        if (applicationUser == null)
            return null;
        return new AuthenticationResult.Builder(applicationUser).build();
    }

    @Override
    public @Nullable ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
    	logger.debug("BitbucketSsoAuthenticationHandler Authentication started.");

        HttpServletRequest request = httpAuthenticationContext.getRequest();
        //Authentication that has been performed before this, if successful, there is a principal in the remoteUser
    	String remoteUser = request.getRemoteUser(); 

    	logger.debug("remoteUser is {}", remoteUser);
    	
        // getSession(false) never creates a session, so requests without one are checked without
        // side effects.
        HttpSession session = request.getSession(false);
        logger.debug("session is {}", session);
        if(session == null)
        {
        	//No session means this is not web browser authentication, therefore SAML has not been used, or non web access was used
        	return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
        }

        String ssotoken = (String) session.getAttribute(SSO_TOKEN_NAME);
        
        String userFromContext = httpAuthenticationContext.getUsername(); 
        logger.debug("User from context is {}", userFromContext);
        
        if((ssotoken == null))
        {
        	//No valid SAML, therefore SAML has not been used, or non web access was used
        	return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
        }
        
        logger.debug("Retrieved samlssotoken from request.");
        // The user id comes from the token store, not from the request; a token with no mapping
        // yields null.
        String userid = ssoTokenStore.getUseridFromSsoToken(ssotoken);

        if (userid == null) {
            logger.debug("No userid found for samlssotoken, cancelling authentication.");
            // An unmapped token is handled like a missing one, so a blocked password login is
            // still rejected in checkIfNonSAMLIsAllowed.
            return checkIfNonSAMLIsAllowed(httpAuthenticationContext);
        }
        
        //User authenticated, fetching user from Bitbucket to return
        ApplicationUser user = userService.getUserByName(userid);

        if (user != null) {
        	//using original username in remoteUserKey in request
			request.setAttribute(KEY_CONTAINER_AUTH_NAME, remoteUser);
            logger.debug("User {} found, returning user for authentication.", user.getName());
            return user;
        }

        // The guard skips the character replacement when error logging is disabled.
        if (logger.isErrorEnabled()) {
            logger.error("User {} not found. Container-provided authentication failed.",
                    Utils.replacePatternBreakingCharacters(request.getRemoteUser()));
        }

        // E.g. a token mapped to "someuser" with no matching account gives "The user 'someuser'
        // was not found in any configured user directory."
        String message = "The user '" + userid + "' was not found in any configured user directory.";
        // This will result in the user seeing an error page
        throw new NoAccessAuthenticationException(
            new KeyedMessage("user not found", message, message)
        );
    }

    @Nullable
    private ApplicationUser checkIfNonSAMLIsAllowed(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
    	// Calling equals on the literal tolerates a null method. Token requests pass even when
    	// password login is blocked.
    	if("token".equals(httpAuthenticationContext.getMethod()))
    	{
    		//Accessing via token, passing authentication request through
    		logger.debug("Accessing via token, passing authentication request through.");
    		return null;
    	}
    	
        // The checks run in order, and each returns null to allow the request: token method, no
        // username, blocking disabled, unknown user, system admin, group member. Only a user who
        // fails all of them reaches the exception.
        String userid = httpAuthenticationContext.getUsername();

        //No username means the User has not even tried to log in yet
        if (userid == null)
            return null;

        //Allowing non-SAML login when configured
        if(!samlSsoService.getRunningConfiguration().isBlockPasswordAuthentication())
        	return null;
        
        ApplicationUser applicationuser = userService.getUserByName(userid);
		// An unknown user is passed on rather than rejected, leaving the outcome to later
		// handlers.
		if(null == applicationuser) {
        	logger.warn("Applicationuser for {} is null, returning null", userid);
        	return null;
        }

        
        // Checks the user's own global permission and needs no elevated context.
        if (permissionService.hasGlobalPermission(applicationuser, Permission.SYS_ADMIN)) {
        	logger.debug("User is allowed to do non-SAML-authentication");
            return null;
        }
        
        // PASSWORD_AUTH_GROUP_NAME is allowed to login via Bitbucket login page - e.g. for non-SAML authentication
        boolean isUserInGroup = securityService.withPermission(Permission.SYS_ADMIN, "Group check").call(
        		() -> userService.isUserInGroup(applicationuser, PASSWORD_AUTH_GROUP_NAME));
        // The group lookup above runs in a temporary SYS_ADMIN context labelled "Group check", so
        // it does not depend on the permissions of the request being authenticated.
        if (isUserInGroup) {
        	logger.debug("User is allowed to do non-SAML-authentication, is in group {}", PASSWORD_AUTH_GROUP_NAME);
            return null;
        }
        
		//No SAML_SSO auth, no group match
		//Throwing Exception to avoid authentication nevertheless (Bitbucket continues to the next Authentication handler if the result is null)
        throw new OnlySAMLAuthenticationAllowedException();
    }

    @Override
    public void validateAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        //Session invalidation logic
    	HttpServletRequest request = httpAuthenticationContext.getRequest();
        // Without a session there is nothing to validate, so sessionless requests always pass.
        HttpSession session = request.getSession(false);

        if (session == null) {
            return;
        }
        String ssoAuthenticated = (String) session.getAttribute(SSO_AUTHENTICATED);

        // Only a flag that is present and not "true" ends the login; a missing flag is accepted.
        // E.g. "false" removes the attribute and then throws ExpiredAuthenticationException, so
        // the same stale flag does not reject the next authentication in this session.
        if (ssoAuthenticated != null && !ssoAuthenticated.equals("true")) {
            logger.info("SAML SingleSignOn authentication no longer valid.");
            session.removeAttribute(SSO_AUTHENTICATED);
            throw new ExpiredAuthenticationException(new KeyedMessage("ssoNoLongerValid", "The authentication is no longer valid.", "The authentication is no longer valid."));
        }
    }

    @Override
    public void logout(@Nonnull ApplicationUser arg0, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        SAMLAuthenticationTracker tracker = null;

        if (session != null) {
            // A missing session, a missing "tracker" attribute or a failed repository lookup all
            // fall through to a newly created tracker.
            String trackerId = (String) session.getAttribute("tracker");

            if (trackerId != null) {
                tracker = trackerRepository.get(trackerId, false);
            }
        }

        if (tracker == null) {
            // This guarantees initiateSingleLogout always gets a tracker, even for sessions that
            // never recorded one.
            tracker = trackerRepository.create();
        }

        logger.debug("Logging out user.");
        try {
            // All four listed failure types are logged and not thrown, so logout returns normally
            // either way.
            samlSsoService.getSamlWrapper().initiateSingleLogout(request, response, logoutHandler, tracker);
        } catch (SAMLWrapperException | ServletException | IOException | LogoutHandlerException e) {
            logger.error("Initiating single logout failed.", e);
        }
    }
}
