package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host side of a login: the SAML engine hands over a verified login, the host logs the user in
 * and answers the request.
 */
public interface LoginHandler {

    /**
     * Called only with a login the engine has verified; sessionIndex, nameId and idpId are what a
     * later single logout names the session by.
     */
    void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
               String sessionIndex, String nameId, String idpId) throws SamlAuthenticationException, IOException;

    /**
     * Logs in from a token rather than from a SAML response.
     */
    void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean rememberMe,
                             SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException;

    /**
     * Answers after the IdP has confirmed the logged-in user once more.
     */
    void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp)
            throws IOException;
}
