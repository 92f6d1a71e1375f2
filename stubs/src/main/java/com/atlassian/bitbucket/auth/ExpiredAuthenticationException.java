// Host stand-in: the session's authentication is no longer valid.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class ExpiredAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public ExpiredAuthenticationException(KeyedMessage message) {
        super(message);
    }
}
