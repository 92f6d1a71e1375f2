// Host stand-in: seraph's security configuration (seraph-config.xml).
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

public interface SecurityConfig {
    Authenticator getAuthenticator();
}
