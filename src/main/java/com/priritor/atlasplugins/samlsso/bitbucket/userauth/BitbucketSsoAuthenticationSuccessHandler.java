/*
 * Runs after a successful Bitbucket login and finishes work for sessions where the SSO flow set
 * the attribute ssoAuthenticated to "true". For those it clears the user's captcha challenge and,
 * if the running configuration asks for it, issues a remember-me cookie. The four collaborators
 * are injected once and used only inside onAuthenticationSuccess, which returns false on every
 * path.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketSsoAuthenticationSuccessHandler")
public class BitbucketSsoAuthenticationSuccessHandler implements HttpAuthenticationSuccessHandler {

    private final RememberMeService rememberMeService;
    private final RunningConfiguration pluginConfiguration;
    private final UserAdminService userAdminService;
    private final SecurityService securityService;

    @Autowired
    public BitbucketSsoAuthenticationSuccessHandler(@BitbucketImport final RememberMeService rememberMeService,
                                                    final RunningConfiguration pluginConfiguration,
                                                    @BitbucketImport final UserAdminService userAdminService,
                                                    @BitbucketImport final SecurityService securityService) {
        this.rememberMeService = rememberMeService;
        this.pluginConfiguration = pluginConfiguration;
        this.userAdminService = userAdminService;
        this.securityService = securityService;
    }

    @Override
    public boolean onAuthenticationSuccess(@Nonnull HttpAuthenticationSuccessContext context) {
        HttpServletRequest request = context.getRequest();
        // getSession(false) does not create a session. A request without one cannot carry the SSO
        // marker, so nothing is done.
        HttpSession session = request.getSession(false);
        if (session == null) return false;
        // The attribute must be a String. A missing value, or any value other than the exact text
        // true, skips all cleanup.
        String ssoAuthenticated = (String) session.getAttribute("ssoAuthenticated");
        // Check if we were involved in the authentication and do cleanup stuff
        if (ssoAuthenticated != null && ssoAuthenticated.equals("true")) {
            // reset captcha
            securityService.withPermission(Permission.SYS_ADMIN, "reset captcha on successful login")
                    .call(() -> {
                        // The lambda runs with SYS_ADMIN permission granted by securityService, so
                        // the clear does not depend on the logged-in user's own rights. It returns
                        // null because call expects a value.
                        final String username = context.getUser().getName();
                        userAdminService.clearCaptchaChallenge(username);
                        return null;
                    });
            // The cookie is written to the same request and response as the login, after the
            // captcha reset.
            if (pluginConfiguration.isSetRememberMeCookie()) {
                rememberMeService.createCookie(context.getRequest(), context.getResponse());
            }
        }
        return false;
    }
}
