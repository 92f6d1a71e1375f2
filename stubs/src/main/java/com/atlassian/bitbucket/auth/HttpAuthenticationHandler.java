// Host stand-in: a handler in the git server's chain of HTTP authentication handlers. A handler that does not
// authenticate the request returns null and the next one is asked; an AuthenticationException ends the chain.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationHandler {
    AuthenticationResult performAuthentication(HttpAuthenticationContext context);

    ApplicationUser authenticate(HttpAuthenticationContext context);

    /** Checked for a session that is already authenticated; an AuthenticationException ends the session's login. */
    void validateAuthentication(HttpAuthenticationContext context);
}
