// Host stand-in: a user of this name exists already in the directory.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends CrowdException {
    public UserAlreadyExistsException(long directoryId, String userName) {
        super("User " + userName + " exists already in directory " + directoryId);
    }
}
