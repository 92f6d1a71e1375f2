// Host stand-in: a successful authentication of an HTTP request.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationSuccessContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    ApplicationUser getUser();
}
