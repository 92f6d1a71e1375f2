package de.priritor.reconfigure;

/**
 * The user of the request lacks the privilege the call requires.
 */
public class InsufficientUserPrivilegeException extends Exception {

    /**
     * Checked, so every caller of a privilege check must handle or declare the denial.
     */
    public InsufficientUserPrivilegeException(final String message) {
        super(message);
    }
}
