// Host stand-in: a group that cannot be added, e.g. because the name is taken.
package com.atlassian.crowd.exception;

public class InvalidGroupException extends CrowdException {
    public InvalidGroupException(String message) {
        super(message);
    }
}
