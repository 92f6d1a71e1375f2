// Host stand-in: bitbucket's user service.
package com.atlassian.bitbucket.user;

public interface UserService {
    ApplicationUser getUserById(int id, boolean includeInactive);

    /** The active user of this name, or null. */
    ApplicationUser getUserByName(String userName);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    boolean isUserInGroup(String userName, String groupName);

    boolean existsGroup(String groupName);
}
