// Host stand-in: no group has this name in the directory.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends ObjectNotFoundException {
    public GroupNotFoundException(String groupName) {
        super("Group " + groupName + " not found");
    }
}
