/*
 * Intercepts Bitbucket authentication failures for sessions that logged in through SAML SSO and
 * redirects them to the plugin's error servlet. SSO sessions are recognised by the
 * ssoAuthenticated attribute that the login handler sets. For those sessions, the handler removes
 * the attribute and stores the failure context in the session before redirecting.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.bitbucket.BitbucketSamlSsoService;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketSsoAuthenticationFailureHandler")
public class BitbucketSsoAuthenticationFailureHandler implements HttpAuthenticationFailureHandler {

    private BitbucketSamlSsoService samlSsoService;

    @Autowired
    public BitbucketSsoAuthenticationFailureHandler(BitbucketSamlSsoService samlSsoService) {
        this.samlSsoService = samlSsoService;
    }

    @Override
    public boolean onAuthenticationFailure(@Nonnull HttpAuthenticationFailureContext context) throws IOException {
        HttpSession session = context.getRequest().getSession(false);
        if (session == null) {
            // Returning false reports the failure as not handled here; this happens when there is
            // no session or no SSO flag.
            return false;
        }
        boolean isSSO = session.getAttribute("ssoAuthenticated") != null;
        if (isSSO) {
            // SSO login failure, clear the SSO flag and redirect to error page.
            session.removeAttribute("ssoAuthenticated");
            // Because the flag has just been removed, a later failure in the same session is no
            // longer treated as SSO and is not redirected again.
            session.setAttribute("failureContext", context);

            // Example: a relative base URL of /bitbucket gives the redirect target
            // /bitbucket/plugins/servlet/samlsso/error.
            String redirectUrl = new StringBuilder().append(samlSsoService.getRelativeBaseUrl())
                    .append("/plugins/servlet/samlsso").append("/error")
                    .toString();

            context.getResponse().setHeader("cache-control", "no-cache, no-store, must-revalidate");
            context.getResponse().sendRedirect(redirectUrl);
            return true;
        }

        return false;
    }
}
