/*
 * Decides whether the remote user of a request may make a call. checkPrivileges reads the user
 * from the UserManager, tests it against a predicate and throws if the test fails. The inner
 * factory builds those predicates, so checkAdmin, checkSysAdmin and checkUser are shorthands for
 * checkPrivileges with a fixed predicate. requireWebSudo is a separate check that callers make in
 * addition. Because the factory is an inner class, its predicates use this instance's UserManager
 * and optional permission checker.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import de.priritor.reconfigure.privilege.ApplicationPermissionChecker;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link PrivilegeChecker} over the host's {@link UserManager} and {@link WebSudoManager}. A user counts as a user of
 * the application if logged in and, where the host has an {@link ApplicationPermissionChecker}, if it allows the user.
 */
@Named
public class PrivilegeCheckerImpl implements PrivilegeChecker {

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    /**
     * Empty when the host supplies no checker; isUser then admits every logged-in user.
     */
    private final Optional<ApplicationPermissionChecker> applicationPermissionChecker;
    private final PrivilegeFactory privilegeFactory = new UserManagerPrivilegeFactory();

    @Inject
    public PrivilegeCheckerImpl(@ComponentImport final UserManager userManager,
                                @ComponentImport final WebSudoManager webSudoManager,
                                final Optional<ApplicationPermissionChecker> applicationPermissionChecker) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.applicationPermissionChecker = applicationPermissionChecker;
    }

    @Override
    public UserProfile checkPrivileges(final HttpServletRequest request, final Predicate<UserProfile> userProfilePredicate)
            throws InsufficientUserPrivilegeException {
        // The profile is null for an anonymous request, and the predicate receives it as it is.
        final UserProfile userProfile = userManager.getRemoteUser(request);
        // The message names the user when there is one, so logs can tell anonymous requests from
        // logged-in users who were refused.
        if (!userProfilePredicate.test(userProfile)) {
            throw new InsufficientUserPrivilegeException(userProfile == null
                    ? "An anonymous user lacks the required privilege"
                    : "User " + userProfile.getUsername() + " lacks the required privilege");
        }
        // May be null when the predicate admits anonymous users, for example isAnonymous.
        return userProfile;
    }

    /**
     * If WebSudo is required and the request has no WebSudo session, the WebSudo step is started on the response (if
     * there is one, as in a servlet) and the exception is thrown; REST calls pass no response and get 401 from
     * {@link WebSudoRequiredExceptionMapper}.
     */
    @Override
    public void requireWebSudo(final boolean webSudoRequired, final HttpServletRequest request,
                               final HttpServletResponse response) throws WebSudoRequiredException {
        // WebSudo is skipped when it is not required or when the request already has a WebSudo
        // session.
        if (!webSudoRequired || webSudoManager.canExecuteRequest(request)) {
            return;
        }
        if (response != null) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
        // Thrown even after the response was handed to WebSudo, so the caller stops handling the
        // request.
        throw new WebSudoRequiredException("This action requires a WebSudo session");
    }

    @Override
    public PrivilegeFactory getPrivilegeFactory() {
        return privilegeFactory;
    }

    @Override
    public void checkAdmin(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // The returned profile is discarded; only the exception matters here.
        checkPrivileges(request, privilegeFactory.isAdmin());
    }

    @Override
    public void checkSysAdmin(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, privilegeFactory.isSysadmin());
    }

    @Override
    public void checkUser(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, privilegeFactory.isUser());
    }

    /**
     * Privileges asked of the {@link UserManager}; every privilege but {@link #isAnonymous()} denies a null profile.
     */
    private class UserManagerPrivilegeFactory implements PrivilegeFactory {

        @Override
        public Privilege deny() {
            // Refuses every request, including those of administrators.
            return userProfile -> false;
        }

        @Override
        public Privilege isSysadmin() {
            // Only system administrators pass.
            return userProfile -> userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey());
        }

        @Override
        public Privilege isAdmin() {
            // System administrators pass as well, so admin is the wider of the two.
            return userProfile -> userProfile != null && (userManager.isAdmin(userProfile.getUserKey())
                    || userManager.isSystemAdmin(userProfile.getUserKey()));
        }

        @Override
        public Privilege isUser() {
            // Without a permission checker, orElse(true) lets any logged-in user pass.
            return userProfile -> userProfile != null && applicationPermissionChecker
                    .map(checker -> checker.canUseApplication(userProfile)).orElse(true);
        }

        @Override
        public Privilege isInGroup(final List<String> groupNames) {
            // Passes if the user is in at least one group; an empty list refuses everyone.
            return userProfile -> userProfile != null && groupNames.stream()
                    .anyMatch(group -> userManager.isUserInGroup(userProfile.getUserKey(), group));
        }

        @Override
        public Privilege hasUserKey(final List<String> userKeys) {
            // Compares the string value of the user key exactly against the list.
            return userProfile -> userProfile != null && userKeys.contains(userProfile.getUserKey().getStringValue());
        }

        @Override
        public Privilege isAnonymous() {
            // The only privilege that passes a null profile and refuses every logged-in user.
            return userProfile -> userProfile == null;
        }
    }
}
