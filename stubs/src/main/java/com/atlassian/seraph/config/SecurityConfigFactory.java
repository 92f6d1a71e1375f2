// Host stand-in: seraph's configuration; the example host is configured with the default authenticator.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

public class SecurityConfigFactory {
    private static final Authenticator authenticator = new DefaultAuthenticator();
    private static final SecurityConfig instance = () -> authenticator;

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        return instance;
    }
}
