// Host stand-in: the directory does not allow the operation (its allowed operations).
package com.atlassian.crowd.exception;

public class DirectoryPermissionException extends CrowdException {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}
