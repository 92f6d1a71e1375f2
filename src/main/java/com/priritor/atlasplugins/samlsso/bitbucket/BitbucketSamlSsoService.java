/*
 * Bitbucket version of the SAML SSO service, registered as samlSsoService and exported under the
 * SamlSsoService interface. The constructor forwards every collaborator to AbstractSamlSsoService.
 * The overrides supply Bitbucket's login path /login and its no-SSO variant, a logout redirect
 * used only for Bitbucket's own logout path, and a logged-in check that relies on the container's
 * remote user.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class BitbucketSamlSsoService extends AbstractSamlSsoService {

	@Autowired
	public BitbucketSamlSsoService(@BitbucketImport SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration, @BitbucketImport ApplicationProperties applicationProperties, BitbucketClusterNotificator clusterNotificator,
			@BitbucketImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore,
			AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector,
			CleanupJobScheduler cleanupJobScheduler) {
		super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore,
				authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
	}

	@Override
	public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		// Only a servlet path containing /j_atl_security_logout is mapped to the plugin's logout
		// servlet; for any other path the method returns null and offers no URL.
		if (servletPath.contains("/j_atl_security_logout")) {
			// Example: with a relative base URL of /bitbucket this gives
			// /bitbucket/plugins/servlet/samlsso/logout.
			return this.getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		} else {
			return null;
		}
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		return "/login";
	}

	@Override
	public String getRelativeNossoLoginPageUrl() {
		// Example: a relative base URL of /bitbucket gives /bitbucket/login?nosso, a query flag
		// without a value.
		return getRelativeBaseUrl() + this.getRelativeDefaultLoginPageUrl() + "?nosso";
	}

	@Override
	public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
		// A request counts as logged in whenever the container reports a remote user name for it.
		return httpServletRequest.getRemoteUser() != null;
	}

	@Override
	protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
		// A suffix match, so /bitbucket/login matches, while /login/ or /loginx does not.
		return path.endsWith(getRelativeDefaultLoginPageUrl());
	}

	@Override
	public boolean isBitbucket() {
		return true;
	}

}
