package com.priritor.atlasplugins.samlsso.userauth;

/**
 * Tells which authenticator the host is configured with, for the admin pages and the support
 * information.
 */
public interface AuthenticatorDetector {

    /**
     * The class name of the configured authenticator, as shown on the admin pages and in the
     * support information.
     */
    String getAuthenticatorClass();

    /**
     * A Crowd SSO authenticator makes its own sessions and does not work together with this app.
     */
    boolean isCrowdAuthenticator();

    /**
     * The authenticator refuses password logins of all users.
     */
    boolean isDenyPasswordAuthenticator();

    /**
     * The authenticator refuses password logins of all users but system administrators.
     */
    boolean isNoSysadminDenyPasswordAuthenticator();
}
