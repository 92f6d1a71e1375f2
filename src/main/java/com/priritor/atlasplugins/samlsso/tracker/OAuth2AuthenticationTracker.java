/*
 * Get and set the OAuth2 values kept for one login: the client id, nonce, code verifier and ID
 * token.
 */
package com.priritor.atlasplugins.samlsso.tracker;

public interface OAuth2AuthenticationTracker {
    void setClientId(String clientId);
    String getClientId();
    void setNonce(String nonce);
    String getNonce();
    void setCodeVerifier(String codeVerifier);
    String getCodeVerifier();
    void setIdToken(String idToken);
    String getIdToken();
}
