package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host side of a logout: ends the local session and shows the logged-out page.
 */
public interface LogoutHandler {

    /**
     * Ends the session of this request.
     */
    void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker)
            throws LogoutHandlerException, IOException;

    /**
     * Logout asked for by the IdP for the session with this index, NameID and IdP.
     */
    void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String sessionIndex,
                String nameId, String idpId) throws LogoutHandlerException, IOException;

    /**
     * Shows the logged-out page with the messages, each of type INFO, WARNING or ERROR.
     */
    void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker,
                           List<LogoutPageMessage> messages) throws ServletException, IOException;
}
