// Host stand-in: called after a failed authentication; true when the handler has written the response.
package com.atlassian.bitbucket.auth;

import java.io.IOException;

public interface HttpAuthenticationFailureHandler {
    boolean onAuthenticationFailure(HttpAuthenticationFailureContext context) throws IOException;
}
