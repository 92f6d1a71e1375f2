package com.priritor.atlasplugins.samlsso.oidc;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random values that bind an OIDC/OAuth2 answer to its request: the nonce of the id token and the
 * PKCE code verifier.
 */
public class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /**
     * 32 random bytes, URL-safe Base64 without padding (43 characters).
     */
    public static String create() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes are 256 bits; at 6 bits per character that is 42.67, so 43 characters without
        // the trailing '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
