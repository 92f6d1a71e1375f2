/*
 * Supplies the issue tracker specifics to AbstractSamlSsoService: the login page paths, which
 * logout requests go to the add-on's logout servlet, the logged-in check, and whether the help
 * desk is present. The logged-in check is delegated to the authenticator hook and the help-desk
 * question to JiraServiceDeskDetector. These two are the only dependencies kept in fields;
 * everything else is handed to the superclass.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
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
 * SAML SSO service for the issue tracker: its login page /login.jsp, its logout actions, and the
 * help-desk portal when the help desk is licensed.
 */
@JiraComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class JiraSamlSsoService extends AbstractSamlSsoService {

    private final AuthenticatorHook authenticatorHook;
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    /**
     * The cluster notificator parameter has the type JiraClusterNotificator, so anything the
     * superclass sends through it travels over that class's cluster messaging channel.
     */
    @Autowired
    public JiraSamlSsoService(
            final SAMLWrapper samlWrapper,
            final @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
            final @JiraImport ApplicationProperties applicationProperties,
            final AuthenticatorHook authenticatorHook,
            final JiraClusterNotificator clusterNotificator,
            final @JiraImport TemplateRenderer templateRenderer,
            final ResponseIDStore responseIdStore,
            final AuthenticationTrackerRepository authenticationTrackerRepository,
            final IdpByRequestHeaderSelector idpByRequestHeaderSelector,
            final CleanupJobScheduler cleanupJobScheduler,
            final JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore,
                authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login.jsp";
    }

    /**
     * Built from the base URL, the default login page and the nosso flag. For a base URL of /jira
     * the result is /jira/login.jsp?nosso.
     */
    @Override
    public String getRelativeNossoLoginPageUrl() {
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    /**
     * Only the two servlet paths matched here get a redirect target, the add-on's logout servlet
     * under the base URL; every other path returns null. The test uses the servlet path alone, so
     * query strings do not change the outcome.
     */
    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        if (servletPath.equals("/secure/Logout!default.jspa") || servletPath.equals("/logout")) {
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        }
        return null;
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public boolean isJira() {
        return true;
    }

    /**
     * The detector is asked on every call; this class caches nothing.
     */
    @Override
    public boolean isJiraServiceDesk() {
        return jiraServiceDeskDetector.isJiraServiceDesk();
    }
}
