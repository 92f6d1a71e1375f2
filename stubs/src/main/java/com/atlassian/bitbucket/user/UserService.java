// Host stand-in: bitbucket's user service.
package com.atlassian.bitbucket.user;

public interface UserService {
    ApplicationUser getUserById(int id, boolean includeInactive);
}
