// Host stand-in: seraph's authenticator, which logs users into the host's session and out again.
package com.atlassian.seraph.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {
    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
