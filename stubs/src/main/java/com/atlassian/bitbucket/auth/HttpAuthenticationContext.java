// Host stand-in: one authentication attempt of an HTTP request: the request, and the user name and method
// (e.g. "form", "basic", "token") of the credentials it carries, if any.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    /** The user name of the credentials, or null when the request carries none. */
    String getUsername();

    String getMethod();
}
