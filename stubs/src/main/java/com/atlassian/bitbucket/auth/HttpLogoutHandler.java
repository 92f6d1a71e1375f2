// Host stand-in: called when a user logs out of the git server.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpLogoutHandler {
    void logout(ApplicationUser user, HttpServletRequest request, HttpServletResponse response);
}
