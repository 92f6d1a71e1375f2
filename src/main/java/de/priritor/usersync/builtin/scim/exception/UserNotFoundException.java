/*
 * A SCIM resource-not-found exception whose message names the user id that was looked up.
 */
package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

public class UserNotFoundException extends ResourceNotFoundException {


    public UserNotFoundException(String userId) {
        super("User with id <" + userId + "> not found");
    }

}
