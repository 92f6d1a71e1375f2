// Host stand-in: the git server's refusal of an authentication; an authentication handler throws it to stop the chain.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class AuthenticationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final KeyedMessage keyedMessage;

    public AuthenticationException(KeyedMessage message) {
        super(message.getRootMessage());
        this.keyedMessage = message;
    }

    public KeyedMessage getKeyedMessage() {
        return keyedMessage;
    }
}
