package com.priritor.atlasplugins.samlsso.userauth;

/**
 * Keeps the host's XSRF check from refusing the login request, on hosts that check it when users
 * are changed during the request.
 */
public interface XsrfCheckAvoider {

    /**
     * Call before users are changed in the request, so the host's check does not refuse it.
     */
    void avoidXsrfCheck();
}
