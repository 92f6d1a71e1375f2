/*
 * Adds the OIDC client id and nonce accessors to a tracker.
 */
package com.priritor.atlasplugins.samlsso.tracker;

public interface OidcAuthenticationTracker {
    void setClientId(String clientId);

    String getClientId();

    void setNonce(String nonce);

    String getNonce();
}
