// Host stand-in: the issue tracker's record of logins.
package com.atlassian.jira.bc.security.login;

import com.atlassian.jira.user.ApplicationUser;

public interface LoginService {
    LoginInfo getLoginInfo(String userName);

    /** Counts a login and records its time. */
    void updateLastLoginTime(ApplicationUser user);

    void resetFailedLoginCount(ApplicationUser user);
}
