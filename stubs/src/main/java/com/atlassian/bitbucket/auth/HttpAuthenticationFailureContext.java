// Host stand-in: a failed authentication of an HTTP request.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationFailureContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    String getUsername();

    AuthenticationException getAuthenticationException();
}
