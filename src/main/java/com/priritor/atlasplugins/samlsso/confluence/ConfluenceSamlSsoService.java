/*
 * Confluence implementation of the SAML SSO service, exported as a SamlSsoService and registered
 * as samlSsoService. Shared behaviour lives in AbstractSamlSsoService; this class supplies
 * Confluence's login page paths and decides which requests are logouts that should be redirected
 * to the plugin's SAML logout servlet. It also asks the AuthenticatorHook whether a request
 * belongs to a logged-in user. The qualifiers select the pluginConfiguration and
 * clusterNotificator beans.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@ConfluenceComponent( "samlSsoService" )
@ExportAsService( SamlSsoService.class )
public class ConfluenceSamlSsoService extends AbstractSamlSsoService {

    /**
     * Used only for the logged-in check and not passed to the superclass.
     */
    private final AuthenticatorHook authenticatorHook;

    @Autowired
    public ConfluenceSamlSsoService(
            final SAMLWrapper samlWrapper,
            final @Qualifier( "pluginConfiguration") RunningConfiguration pluginConfiguration,
            final @ConfluenceImport ApplicationProperties applicationProperties,
            final AuthenticatorHook authenticatorHook,
            final @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator,
            final @ConfluenceImport TemplateRenderer templateRenderer,
            final ResponseIDStore responseIdStore,
            final AuthenticationTrackerRepository authenticationTrackerRepository,
            final IdpByRequestHeaderSelector idpByRequestHeaderSelector,
            final CleanupJobScheduler cleanupJobScheduler
    ) {
        super(
            samlWrapper,
            pluginConfiguration,
            applicationProperties,
            clusterNotificator,
            templateRenderer,
            responseIdStore,
            authenticationTrackerRepository,
            idpByRequestHeaderSelector,
            cleanupJobScheduler
        );

        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        // Example: with a relative base URL of /wiki this yields /wiki/login.action?nosso.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login.action";
    }

    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
        // The servlet path excludes the context path and the query string, so the comparisons
        // below work whatever base URL Confluence runs under.
        String servletPath = request.getServletPath();
        // The logout parameter is null-checked before equals and must be exactly "true";
        // logout=TRUE or logout=1 on the login page is not treated as a logout.
        if( servletPath.equals( getRelativeDefaultLoginPageUrl() ) && request.getParameter("logout") != null && request.getParameter("logout").equals("true") ) {
            // Original request was /login.action?logout=true
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        } else {
            if( servletPath.equals( "/logout.action" ) ) {
                // A direct request to Confluence's logout action is also sent to the SAML logout
                // servlet under the base URL.
                return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
            }
        }
        // Null tells the caller that this request needs no logout redirect; any other path, or the
        // login page without logout=true, ends here.
        return null;
    }

    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
        // Delegated entirely to the AuthenticatorHook; this class keeps no login state of its own.
        return authenticatorHook.isLoggedInUser( httpServletRequest );
    }

    @Override
    public boolean isConfluence() {
        // Fixed answer, so shared code can detect that it is running inside Confluence.
        return true;
    }
}
