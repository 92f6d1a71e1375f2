/*
 * Gives logout handlers a shared base. Both logout entry points pass the request to the subclass's
 * doLogout, with the tracker cast to the plugin's AuthenticationTracker. showLoggedOutPage then
 * decides where the browser goes once logout is done, and a configured logout URL takes precedence
 * over the plugin's own logged-out page.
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

    public AbstractLogoutHander(final SamlSsoService samlSsoService,
                                final RunningConfiguration pluginConfiguration) {
        this.samlSsoService = samlSsoService;
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Product-specific logout. It receives only the request, the response and the tracker, so the
     * session index, name ID and IdP id never reach it.
     */
    protected abstract void doLogout(final HttpServletRequest req,
                                     final HttpServletResponse resp,
                                     AuthenticationTracker tracker) throws LogoutHandlerException, IOException;

    @Override
    public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) throws LogoutHandlerException, IOException {
        doLogout(req, resp, (AuthenticationTracker) tracker);
    }

    /**
     * Behaves like the three-argument logout: sessionIndex, nameId and idpId are accepted but not
     * passed on.
     */
    public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws LogoutHandlerException, IOException {
        doLogout(req, resp, (AuthenticationTracker) tracker);
    }

    /**
     * Redirects the user to the configured logout URL, if there is one, otherwise to the logged-out page.
     */
    @Override
    public void showLoggedOutPage(final HttpServletRequest request,
                                  final HttpServletResponse response,
                                  SAMLAuthenticationTracker tracker,
                                  final List<LogoutPageMessage> messages) throws ServletException, IOException {

        String logoutUrl = this.pluginConfiguration.getLogoutUrl();
        // A null, empty or whitespace-only URL counts as unset and falls through to the built-in
        // page. In both branches the no-cache header is set before the redirect, so the browser
        // does not serve the redirect from its cache.
        if (logoutUrl != null && !logoutUrl.trim().isEmpty()) {
            // redirect user to the configured logout page
            response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            response.sendRedirect(logoutUrl);
        } else {
            // no logout url - just show our "you are logged out message"
            String messagesUrlParameters = "";
            // Only the first message is forwarded, and each part is URL-encoded as UTF-8. For
            // example, a type of info and a text of Bye now become
            // ?logoutPageMessageType=info&logoutPageMessage=Bye+now. A null or empty list adds no
            // query string.
            if(messages != null && !messages.isEmpty()) {
                messagesUrlParameters = "?logoutPageMessageType=" + URLEncoder.encode(messages.get(0).getMessageType(), "UTF-8") + "&logoutPageMessage=" + URLEncoder.encode(messages.get(0).getMessage(), "UTF-8");
            }
            response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
            response.sendRedirect(this.samlSsoService.getRelativeLoggedOutPageUrl() + messagesUrlParameters);
        }
    }

}
