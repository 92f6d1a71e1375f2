// Host stand-in: no directory has this id.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends ObjectNotFoundException {
    public DirectoryNotFoundException(long directoryId) {
        super("Directory " + directoryId + " not found");
    }
}
