package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The git server has no Seraph authenticator; this app authenticates with its
 * BitbucketSsoAuthenticationHandler, which refuses password logins, except those of system
 * administrators, when the configuration blocks them.
 */
@BitbucketComponent
public class BitbucketAuthenticatorDetector implements AuthenticatorDetector {

    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public BitbucketAuthenticatorDetector(RunningConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public String getAuthenticatorClass() {
        return BitbucketSsoAuthenticationHandler.class.getCanonicalName();
    }

    @Override
    public boolean isCrowdAuthenticator() {
        return false;
    }

    /**
     * Always false because the handler never blocks password login for system administrators; that
     * partial block is reported by the method below.
     */
    @Override
    public boolean isDenyPasswordAuthenticator() {
        return false;
    }

    @Override
    public boolean isNoSysadminDenyPasswordAuthenticator() {
        // Read from the configuration on each call, never cached, so it always reflects the
        // current blocking setting.
        return pluginConfiguration.isBlockPasswordAuthentication();
    }
}
