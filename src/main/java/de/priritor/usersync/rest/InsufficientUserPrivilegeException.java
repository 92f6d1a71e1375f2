package de.priritor.usersync.rest;

/**
 * Thrown if a user tries to call a user management REST method without the required role.
 */
public class InsufficientUserPrivilegeException extends Exception {

    /**
     * Constructs new {@link InsufficientUserPrivilegeException}.
     *
     * @param userid the user id
     */
    public InsufficientUserPrivilegeException(final String userid) {
        // Message reads as "<userid> does not have sufficient privileges"; the no-user case passes
        // "no username available" as the userid.
        super(userid + " does not have sufficient privileges");
    }
}
