// Host stand-in: the git server's remember-me cookies.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RememberMeService {
    /** Adds a remember-me cookie for the user logged in with the request. */
    void createCookie(HttpServletRequest request, HttpServletResponse response);
}
