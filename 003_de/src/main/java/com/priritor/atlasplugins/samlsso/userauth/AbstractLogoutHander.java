/*
 * Adapts the SAML wrapper's logout callbacks to the plugin's own tracker type and chooses where
 * the browser goes after logout. Both logout overloads ignore the session index, name id and
 * identity provider id, and forward to the single abstract doLogout, so subclasses implement one
 * hook. The cast means the tracker passed in must be an AuthenticationTracker at runtime. The
 * logged-out page redirects to the configured logout URL when one is set, and otherwise to the
 * plugin's relative page with the first message added as query parameters.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLogoutHander implements LogoutHandler {
    protected final SamlSsoService samlSsoService;
    protected final RunningConfiguration pluginConfiguration;

    public AbstractLogoutHander(SamlSsoService samlSsoService, RunningConfiguration pluginConfiguration) {
        this.samlSsoService = samlSsoService;
        this.pluginConfiguration = pluginConfiguration;
    }

    protected abstract void doLogout(HttpServletRequest req, HttpServletResponse res, AuthenticationTracker tracker) throws LogoutHandlerException, IOException;

    public void logout(HttpServletRequest req, HttpServletResponse res, SAMLAuthenticationTracker tracker) throws LogoutHandlerException, IOException {
        doLogout(req, res, (AuthenticationTracker)tracker);
    }

    public void logout(HttpServletRequest req, HttpServletResponse res, SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LogoutHandlerException, IOException {
        doLogout(req, res, (AuthenticationTracker)tracker);
    }

    public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse res, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages) throws ServletException, IOException {
        String logoutUrl = pluginConfiguration.getLogoutUrl();
        // A URL made only of whitespace counts as unset and falls through to the plugin's own
        // page.
        if (logoutUrl != null && !logoutUrl.trim().isEmpty()) {
            // Set before the redirect so the redirect response is not stored by browsers or
            // proxies.
            res.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            res.sendRedirect(logoutUrl);
        } else {
            String messagesUrlParameters = "";
            if (messages != null && !messages.isEmpty()) {
                // Only the first message is passed on; for example, type "info" and message "Bye
                // now" give "?logoutPageMessageType=info&logoutPageMessage=Bye+now".
                messagesUrlParameters = "?logoutPageMessageType=" + URLEncoder.encode(messages.get(0).getMessageType(), "UTF-8") + "&logoutPageMessage=" + URLEncoder.encode(messages.get(0).getMessage(), "UTF-8");
            }

            res.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            res.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + messagesUrlParameters);
        }
    }
}
