package de.priritor.usersync.rest;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper to check user privileges.
 */
public interface PrivilegeChecker {
    /**
     * Check if the user is allowed to run the REST method.
     * <p>Throws an exception if the user does not have the required role.</p>
     *
     * @param request {@link HttpServletRequest}
     * @throws InsufficientUserPrivilegeException thrown if a user does not have sufficient privileges.
     */
    void checkPrivileges(HttpServletRequest request) throws InsufficientUserPrivilegeException;
}
