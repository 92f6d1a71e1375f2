// Host stand-in: called after a successful authentication; true when the handler has written the response.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationSuccessHandler {
    boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context);
}
