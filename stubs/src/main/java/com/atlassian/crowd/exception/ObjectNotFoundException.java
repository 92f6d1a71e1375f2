// Host stand-in: a user, group or directory that is not there.
package com.atlassian.crowd.exception;

public class ObjectNotFoundException extends CrowdException {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
