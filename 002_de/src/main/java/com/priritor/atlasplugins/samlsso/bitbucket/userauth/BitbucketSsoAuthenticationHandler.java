/*
 * Hooks SAML single sign-on into Bitbucket's login, per-request validation and logout.
 * authenticate reads the SSO token from the HTTP session and resolves it through SSOTokenStore to
 * a user id, then to a Bitbucket user. When there is no session, no token or no mapped user id, it
 * falls back to checkIfNonSAMLIsAllowed, which may reject password logins. validateAuthentication
 * watches a session flag that can invalidate an SSO login later. logout hands off to
 * SingleLogoutService. Session attributes are the only state shared between these steps.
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
import com.priritor.atlasplugins.samlsso.SingleLogoutService;
import com.priritor.atlasplugins.samlsso.SingleLogoutServiceException;

import de.priritor.commons.util.StringUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketSsoAuthenticationHandler")
public class BitbucketSsoAuthenticationHandler implements HttpAuthenticationHandler, HttpLogoutHandler {
    /**
     * Session attribute key under which the SSO token is stored. It is package-private, so code in
     * this package can use the same key.
     */
    final static String SSO_TOKEN_NAME = "ssoToken";
    /**
     * Session attribute that validateAuthentication checks on later requests. Any value other than
     * "true" expires the login, and a missing value is ignored.
     */
    final static String SSO_AUTHENTICATED = "ssoAuthenticated";
    /**
     * Members of this group keep password login even when the running configuration blocks
     * password authentication.
     */
    private static final String PASSWORD_AUTH_GROUP_NAME = "allow-password-login";

    /**
     * Request attribute set to the container's remote user once SSO authentication succeeds. It
     * may hold null, because getRemoteUser can return null.
     */
    private static final String KEY_CONTAINER_AUTH_NAME = "auth.container.remote-user";

    private final static Logger logger = LoggerFactory.getLogger(BitbucketSsoAuthenticationHandler.class);

    private final UserService userService;
    private final SSOTokenStore ssoTokenStore;
    private final SamlSsoService samlSsoService;
    private final PermissionService permissionService;

    private final SecurityService securityService;
    private final SingleLogoutService singleLogoutService;


    @Autowired
    public BitbucketSsoAuthenticationHandler(@BitbucketImport UserService userService,
                                             @BitbucketImport PermissionService permissionService,
                                             @BitbucketImport SecurityService securityService,
                                             SSOTokenStore ssoTokenStore, SamlSsoService samlSsoService,
                                             SingleLogoutService singleLogoutService) {
        this.userService = userService;
        this.ssoTokenStore = ssoTokenStore;
        this.samlSsoService = samlSsoService;
        this.permissionService = permissionService;
        this.securityService = securityService;
        this.singleLogoutService = singleLogoutService;
    }

    /**
     * A null user from authenticate gives a null result, so this handler authenticates nobody on
     * that request and the request is left to other handlers.
     */
    @Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext authenticationContext) {
        ApplicationUser applicationUser = authenticate(authenticationContext);
        if (applicationUser == null) {
            return null;
        }
        return (new AuthenticationResult.Builder(applicationUser)).build();
    }

    @Nullable
    @Override
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        logger.debug("BitbucketSsoAuthenticationHandler Authentication started.");
        HttpServletRequest request = httpAuthenticationContext.getRequest();

        String remoteUser = request.getRemoteUser();
        if (logger.isDebugEnabled()) {
            logger.debug("remoteUser is {}", StringUtil.sanitize(remoteUser));
        }

        // Passing false keeps unauthenticated requests from creating sessions. Without a session
        // there can be no SSO token, so the password rules decide.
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

        // A token that is absent from the store gives null here. That case is treated like having
        // no token at all.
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
        } else {
            // A valid SSO token for a user missing from every directory throws instead of
            // returning null. This stops the request from falling through to password login.
            if (logger.isErrorEnabled()) {
                logger.error("User {} not found. Container-provided authentication failed.", StringUtil.sanitize(request.getRemoteUser()));
            }

            String message = "The user '" + userid + "' was not found in any configured user directory.";
            throw new NoAccessAuthenticationException(new KeyedMessage("user not found", message, message));
        }

    }

    /**
     * Never returns a user: each allowed case returns null, and the one disallowed case throws.
     * For example, an access token returns null, and so does a request with no username. A request
     * while blocking is off, an unknown user, a sys admin and a member of allow-password-login
     * also return null. Only a known non-admin outside the group, with blocking on, gets
     * OnlySAMLAuthenticationAllowedException.
     */
    @Nullable
    private ApplicationUser checkIfNonSAMLIsAllowed(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        // Requests made with an access token are never subject to the password-login block.
        if ("token".equals(httpAuthenticationContext.getMethod())) {
            logger.debug("Accessing via token, passing authentication request through.");
            return null;
        }

        String userid = httpAuthenticationContext.getUsername();
        if (userid == null) {
            return null;
        }

        // With blocking disabled, every user may log in with a password, so no lookups are needed.
        if (!samlSsoService.getRunningConfiguration().isBlockPasswordAuthentication()) {
            return null;
        }

        ApplicationUser applicationUser = userService.getUserByName(userid);
        if (applicationUser == null) {
            logger.warn("Applicationuser for {} is null, returning null", userid);
            return null;
        }
        if (permissionService.hasGlobalPermission(applicationUser, Permission.SYS_ADMIN)) {
            logger.debug("User is allowed to do non-SAML-authentication");
            return null;
        }

        // The membership check runs with SYS_ADMIN permission granted for the call, so it does not
        // depend on the permissions of the current context.
        boolean isUserInGroup = securityService.withPermission(Permission.SYS_ADMIN, "Group check").call(() -> userService.isUserInGroup(applicationUser, PASSWORD_AUTH_GROUP_NAME));

        if (isUserInGroup) {
            logger.debug("User is allowed to do non-SAML-authentication, is in group {}", PASSWORD_AUTH_GROUP_NAME);
            return null;
        }

        throw new OnlySAMLAuthenticationAllowedException();


    }

    /**
     * Does nothing for requests without a session. It throws only when the SSO flag is present and
     * not "true".
     */
    @Override
    public void validateAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {

        HttpServletRequest request = httpAuthenticationContext.getRequest();

        HttpSession session = request.getSession(false);

        if (session == null) {
            return;
        }

        String ssoAuthenticated = (String) session.getAttribute(SSO_AUTHENTICATED);

        // For example, "false" expires the login while null passes. The attribute is removed
        // before throwing, so only the first request after invalidation gets this exception.
        if (ssoAuthenticated != null && !ssoAuthenticated.equals("true")) {
            logger.info("SAML SingleSignOn authentication no longer valid.");
            session.removeAttribute(SSO_AUTHENTICATED);
            throw new ExpiredAuthenticationException(new KeyedMessage("ssoNoLongerValid", "The authentication is no longer valid.", "The authentication is no longer valid."));
        }

    }


    @Override
    public void logout(@Nonnull ApplicationUser user, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response) {
        // A failed single logout is only logged, so no exception leaves this logout method.
        try {
            singleLogoutService.doSingleLogout(request, response);
        } catch (SingleLogoutServiceException e) {
            logger.error("Error during Single Logout out", e);
        }
    }
}
