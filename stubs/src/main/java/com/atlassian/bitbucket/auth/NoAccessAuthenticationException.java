// Host stand-in: the user may not access the git server.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class NoAccessAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public NoAccessAuthenticationException(KeyedMessage message) {
        super(message);
    }
}
