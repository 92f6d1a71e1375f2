// Host stand-in: the directory could not carry out the operation.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {
    public OperationFailedException(String message) {
        super(message);
    }
}
