/*
 * Checked error naming the attribute and value that matched more than one user.
 */
package de.priritor.usersync.api.exception;

public class UserNotUniqueException extends Exception {
    public UserNotUniqueException(String attributeName, String attributeValue) {
        super("There is more than one user with for " + attributeName + " : " + attributeValue);
    }
}
