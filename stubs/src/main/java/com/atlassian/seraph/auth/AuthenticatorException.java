// Host stand-in: a failure of seraph's authenticator.
package com.atlassian.seraph.auth;

public class AuthenticatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthenticatorException(String message) {
        super(message);
    }
}
