// Host stand-in: no user has this name in the directory.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends ObjectNotFoundException {
    public UserNotFoundException(String userName) {
        super("User " + userName + " not found");
    }
}
