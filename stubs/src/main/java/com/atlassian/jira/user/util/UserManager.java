// Host stand-in: the issue tracker's users.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** The user of this name, or null. */
    ApplicationUser getUserByName(String userName);
}
