// Host stand-in: the base of the user directory's checked exceptions.
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {
    public CrowdException(String message) {
        super(message);
    }

    public CrowdException(String message, Throwable cause) {
        super(message, cause);
    }
}
