package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.boundedregex.TimeoutExceededException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * SAML SSO service for Bamboo.
 */
@BambooComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class BambooSamlSsoService extends AbstractSamlSsoService {

	/**
	 * Held here rather than passed to the base class, because only isLoggedInUser needs it.
	 */
	private final AuthenticatorHook authenticatorHook;

	/**
	 * constructor
	 *
	 * @param samlWrapper SAMLWrapper instance
	 * @param pluginConfiguration The current configuration
	 * @param applicationProperties The applicationProperties
	 * @param authenticatorHook the authenticator hook
	 * @param clusterNotificator the cluster notificator
	 * @param templateRenderer the template renderer
	 * @param responseIdStore The instance for storing possibly already used IDs
	 * of incoming IdP SAML responses.
	 * @param trackerRepository Repository for AuthenticationTracker instances
	 * @param idpByRequestHeaderSelector contains the active IdPs and is able to
	 * select which one to use depending on a specific request header
	 * @param cleanupJobScheduler the cleanup job scheduler
	 */
	@Autowired
	public BambooSamlSsoService(
			@BambooImport SAMLWrapper samlWrapper,
			@Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
			@BambooImport ApplicationProperties applicationProperties,
			AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator,
			@BambooImport TemplateRenderer templateRenderer,
			ResponseIDStore responseIdStore,
			AuthenticationTrackerRepository trackerRepository,
			IdpByRequestHeaderSelector idpByRequestHeaderSelector,
			CleanupJobScheduler cleanupJobScheduler) {
		// The authenticator hook is not part of the base constructor; it is stored separately
		// below.
		super(
				samlWrapper,
				pluginConfiguration,
				applicationProperties,
				clusterNotificator,
				templateRenderer,
				responseIdStore,
				trackerRepository,
				idpByRequestHeaderSelector,
				cleanupJobScheduler);
		this.authenticatorHook = authenticatorHook;
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		// Bamboo versions starting with "5" use the "default" action name, and all others use
		// "doDefault". The check is a plain prefix test, so a version such as "50.x" would also
		// match.
		if (applicationProperties.getVersion().startsWith("5")) {
			return "/userlogin!default.action";
		}
		return "/userlogin!doDefault.action";
	}

	@Override
	public String getRelativeNossoLoginPageUrl() {
		// The "?nosso" query flag marks this login page URL as the no-SSO variant. Result example:
		// base + "/userlogin!doDefault.action?nosso".
		return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
	}

	@Override
	public String getRelativeRedirectUrlForLogin(
			final HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
		// Passes the version-dependent login page so the base class can build the redirect target
		// from it.
		return super.getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
	}

	@Override
	public String getRelativeRedirectUrlForLogout(
			final HttpServletRequest request) {
		// Only the two Bamboo logout actions are redirected to the SAML logout servlet.
		final String servletPath = request.getServletPath();
		if (servletPath.equals("/userLogout.action") || servletPath.equals("/logout.action")) {
			return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		}
		// Null means no redirect for this request; callers must handle it.
		return null;
	}

	@Override
	public boolean isLoggedInUser(
			final HttpServletRequest httpServletRequest) {
		// Login state comes from Bamboo's authentication context, not from the request itself.
		return authenticatorHook.isLoggedInUser(httpServletRequest);
	}

	@Override
	public boolean isBamboo() {
		return true;
	}

}
