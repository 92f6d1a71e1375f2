// Host stand-in: the wiki's record of login attempts.
package com.atlassian.confluence.security.login;

import javax.servlet.http.HttpServletRequest;

public interface LoginManager {
    void onSuccessfulLoginAttempt(String userName, HttpServletRequest request);
}
