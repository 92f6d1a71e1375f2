// Host stand-in: the users and groups as the host sees them, across its directories in order.
package com.atlassian.crowd.embedded.api;

public interface CrowdService {
    /** The user of the first active directory that holds the name, or null. */
    User getUser(String name);

    /** The group of the first active directory that holds the name, or null. */
    Group getGroup(String name);

    boolean isUserMemberOfGroup(User user, Group group);

    /** True if the membership was added, false if it was there already. */
    boolean addUserToGroup(User user, Group group);
}
