/*
 * Adapts the shared SAML SSO service to the code review tool. It fixes the login page path, builds
 * the nosso login URL, recognises the /logout servlet path, and answers whether a request is
 * logged in by asking the injected AuthenticatorHook. Everything else comes from
 * AbstractSamlSsoService, which receives the configuration bean named pluginConfiguration and the
 * other injected services. It is registered as samlSsoService and exported as the SamlSsoService
 * OSGi service.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * SAML SSO service for the code review tool, which runs on one node: its login page /login and
 * its logout page /logout.
 */
@FecruComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class FecruSamlSsoService extends AbstractSamlSsoService {

    /**
     * Not passed to the base constructor; this class holds it only for isLoggedInUser.
     */
    private final AuthenticatorHook authenticatorHook;

    @Autowired
    public FecruSamlSsoService(
            final SAMLWrapper samlWrapper,
            final @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
            final @FecruImport ApplicationProperties applicationProperties,
            final AuthenticatorHook authenticatorHook,
            final @FecruImport TemplateRenderer templateRenderer,
            final ResponseIDStore responseIdStore,
            final AuthenticationTrackerRepository authenticationTrackerRepository,
            final IdpByRequestHeaderSelector idpByRequestHeaderSelector,
            final CleanupJobScheduler cleanupJobScheduler) {
        // The fourth base-constructor argument is passed as null, and the authenticator hook is
        // stored separately on the next line.
        super(samlWrapper, pluginConfiguration, applicationProperties, null, templateRenderer, responseIdStore,
                authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login";
    }

    /**
     * Built from the base URL and the login path; for example, a relative base URL of /fecru gives
     * /fecru/login?nosso.
     */
    @Override
    public String getRelativeNossoLoginPageUrl() {
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
        // Compares the servlet path exactly. With a base of /fecru, a request to /logout is sent
        // to /fecru/plugins/servlet/samlsso/logout, while any other servlet path yields null.
        if (request.getServletPath().equals("/logout")) {
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        }
        return null;
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public boolean isFecru() {
        return true;
    }
}
