package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service for checking the rights of the user. Rights can be checked either with {@link Privilege}s created by the
 * provided {@link PrivilegeFactory} or with the convenience methods. Privileges are {@link Predicate}s on the
 * {@link UserProfile}.
 */
public interface PrivilegeChecker {

    /**
     * Checks if the user of the given request is privileged according to the provided {@link Predicate}, which
     * gets the {@link UserProfile} as a parameter.
     *
     * @param request current HTTP request
     * @param userProfilePredicate the privilege the user has to fulfill
     * @return the user
     * @throws InsufficientUserPrivilegeException on insufficient user rights
     */
    UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> userProfilePredicate) throws InsufficientUserPrivilegeException;

    /**
     * Requires web sudo for the current request if necessary
     *
     * @param request current HTTP request
     * @param response current HTTP response
     * @throws WebSudoRequiredException exception indicating web-sudo is required
     */
    void requireWebSudo(boolean shouldSyncAlsoPerformed, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException;

    /**
     * Returns the factory whose Privileges are meant to be passed to checkPrivileges.
     */
    PrivilegeFactory getPrivilegeFactory();

    /** Convenience check for admin permission */
    void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    /** Convenience check for sys admin permission */
    void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    /** Convenience check for user permission */
    void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    /**
     * These are the modes a privilege check can be asked for. The checker itself does not read
     * them.
     */
    enum AccessMode {
        READ,
        WRITE,
        WRITE_IN_READ_ONLY_MODE,
        VALIDATE,
        READ_PRIVILEGED,
        READ_ANALYTICS
    }

    interface PrivilegeFactory {
        /* DENY FACTORY */

        Privilege deny();

        /* ROLE FACTORY */

        Privilege isSysadmin();
        Privilege isAdmin();
        Privilege isUser();

        /* GROUP FACTORY */

        Privilege isInGroup(List<String> groupName);

        /**
         * Wraps the single name in a one-element list and passes it to the list overload.
         */
        default Privilege isInGroup(String groupName) {
            return isInGroup(Collections.singletonList(groupName));
        }

        /* USER FACTORY */

        Privilege hasUserKey(List<String> userKey);

        /**
         * Wraps the single key in a one-element list and passes it to the list overload.
         */
        default Privilege hasUserKey(String userKey) {
            return hasUserKey(Collections.singletonList(userKey));
        }

        /* OTHER */

        Privilege isAnonymous();
    }

    /**
     * A Privilege is a plain predicate on the profile, so several can be combined with and(), or()
     * and negate().
     */
    interface Privilege extends Predicate<UserProfile> {
    }
}
