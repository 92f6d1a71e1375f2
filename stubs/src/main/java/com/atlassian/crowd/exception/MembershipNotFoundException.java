// Host stand-in: the member is not in the group.
package com.atlassian.crowd.exception;

public class MembershipNotFoundException extends ObjectNotFoundException {
    public MembershipNotFoundException(String childName, String groupName) {
        super(childName + " is no member of " + groupName);
    }
}
