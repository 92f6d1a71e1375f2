package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificationListener;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfigurationListener;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.boundedregex.BoundedRegex;
import de.priritor.boundedregex.TimeoutExceededException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSamlSsoService implements PluginConfigurationListener, ClusterNotificationListener, SamlSsoService, SAMLWrapperConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
	private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";
	private static final String CONFIG_CLEARED_MESSAGE = "configCleared";
	private static final String UTF8 = "UTF-8";

	private boolean initialized = false;
	protected final RunningConfiguration runningConfiguration;
	protected final ApplicationProperties applicationProperties;
	private final ClusterNotificator clusterNotificator;
	protected final TemplateRenderer templateRenderer;
	protected final SAMLWrapper samlWrapper;
	private final AuthenticationTrackerRepository authenticationTrackerRepository;
	protected final IdpByRequestHeaderSelector idpByRequestHeaderSelector;

	public AbstractSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration runningConfiguration, ApplicationProperties applicationProperties,
			ClusterNotificator clusterNotificator, TemplateRenderer templateRenderer,
			ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector,
			CleanupJobScheduler cleanupJobScheduler) {
		this.authenticationTrackerRepository = authenticationTrackerRepository;
		this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;

		cleanupJobScheduler.scheduleCleanup();

		this.samlWrapper = samlWrapper;

		logger.debug("Setting Response ID Store {}", responseIdStore.getClass().getName());
		this.samlWrapper.setResponseIDStore(responseIdStore);

		this.runningConfiguration = runningConfiguration;

		this.runningConfiguration.addListener(this);
		this.applicationProperties = applicationProperties;

		// Guard for possibly null ClusterNotificator
		this.clusterNotificator = clusterNotificator;
		if (this.clusterNotificator != null) {
			this.clusterNotificator.register(this);
		}

		this.templateRenderer = templateRenderer;
		applyConfiguration();
		logger.debug("Finished constructing SamlSsoService");
	}

	// Implementation of SAMLWrapperConfiguration

	@Override
	public String getCanonicalSSOURL() {
		return getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
	}

	@Override
	public String getAbsoluteSsoURL() {
		return getAbsoluteBaseUrl() + "/plugins/servlet/samlsso";
	}

	public String getPostBindingURL() {
		String url = getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
		logger.debug("Returning Post binding URL {}",url);
		return url;
	}

	public String getRedirectBindingURL() {
		String url = getCanonicalBaseUrl() + "/plugins/servlet/samlsso";
		logger.debug("Returning Redirect binding URL {}",url);
		return url;
	}

	public String getEntityId() {
		return runningConfiguration.getEntityId();
	}

	@Override
	public String getRelativeInitiateSSOUrl() {
		return getRelativeBaseUrl() + "/plugins/servlet/samlsso";
	}

	@Override
	public String getRelativeLoggedOutPageUrl() {
		return getRelativeBaseUrl() + "/plugins/servlet/samlsso/loggedoutpage";
	}

	/**
	 * Logs the user of the request out of this application by ending its session, without a
	 * single logout at the IdP.
	 *
	 * @return where to send the user: the configured logout URL, or the logged-out page
	 */
	@Override
	public String executeLogout(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		String logoutUrl = runningConfiguration.getLogoutUrl();
		if (logoutUrl != null && !logoutUrl.trim().isEmpty()) {
			return logoutUrl;
		}
		return getRelativeLoggedOutPageUrl();
	}

	/**
	 * The SAML IdPs of the configuration; IdPs of other protocols are not the engine's.
	 */
	public List<? extends SAMLWrapperIdpConfiguration> getIdPConfigurations() {
		return runningConfiguration.getRunningIdPConfigurations().stream().filter(SAMLWrapperIdpConfiguration.class::isInstance)
				.map(SAMLWrapperIdpConfiguration.class::cast).collect(Collectors.toList());
	}

	/**
	 * Returns the first IdP configuration, if configured, null otherwise
	 */
	public SAMLWrapperIdpConfiguration getFirstIdPConfiguration() {
		List<? extends SAMLWrapperIdpConfiguration> idpConfigurations = getIdPConfigurations();
		if (idpConfigurations.isEmpty()) {
			return null;
		} else {
			return idpConfigurations.get(0);
		}
	}

	public MetadataInformation getMetadataInformation() {
		return runningConfiguration.getMetadataInformation();
	}

	public String getCertificatePEM() {
		return runningConfiguration.getCertificatePEM();
	}

	public String getPrivateKeyPEM() {
		return runningConfiguration.getPrivateKeyPEM();
	}

	public boolean isIncludeEncryptionCertificateInMetadata() {
		return runningConfiguration.isIncludeEncryptionCertificateInMetadata();
	}

	public boolean isIncludeSigningCertificateInMetadata() {
		return runningConfiguration.isIncludeSigningCertificateInMetadata();
	}

	public boolean isIncludeLogoutUrlInMetadata() {
		return runningConfiguration.isIncludeLogoutUrlInMetadata();
	}

	public SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityID) {
		CommonRunningIdpConfiguration idpConfiguration = runningConfiguration.getRunningIdpConfiguration(entityID);
		return idpConfiguration instanceof SAMLWrapperIdpConfiguration ? (SAMLWrapperIdpConfiguration) idpConfiguration : null;
	}

	@Override
	public String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
		return getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
	}

	protected abstract String getRelativeDefaultLoginPageUrl();

	/**
	 * This method checks, if the given URL contains the relative default login page url.
	 *
	 * Subclasses may override this to adjust what counts as the login page.
	 *
	 * @param urlString the url to be compared as string.
	 * @return true, if urlString matches the url used for login, false otherwise.
	 */
	protected boolean matchesDefaultLoginPageUrl(@Nonnull String urlString) {
		return urlString.contains(getRelativeDefaultLoginPageUrl());
	}

	protected String getRelativeRedirectUrlForLogin(HttpServletRequest request, String loginPageName) throws TimeoutExceededException, InvalidUrlException {
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Strips the context path so the path is relative to the web application; with context
		// "/jira" and URI "/jira/secure/Dashboard.jspa" this yields "/secure/Dashboard.jspa".
		// Assumes the URI starts with the context path.
		String path = requestURI.substring(contextPath.length());
		String queryString = request.getQueryString();

		// A ";" in the path marks servlet path parameters, which can make the path seen by regex
		// matching differ from the resource actually served; when blocking is enabled such
		// requests are rejected before any matching.
		if (runningConfiguration.isBlockUrlsWithPathParameters() && path.contains(";")) {
			logger.warn("Path {} contains ;. Blocking this request as it is very likely to be malicous", path);
			throw new InvalidUrlException(path);
		}

		String pathWithQueryString;

		// A blank or whitespace-only query string is dropped so the redirect target does not end
		// in a bare "?".
		if (queryString != null && !queryString.trim().isEmpty()) {
			pathWithQueryString = path + "?" + queryString;
		} else {
			pathWithQueryString = path;
		}


		if (matchesDefaultLoginPageUrl(path)) {
			String referer = request.getHeader("referer");
			logger.debug("REFERER   === {}", referer);
			// A login page reached from the login page itself gets no redirect, so a failed or
			// bypassed SSO attempt cannot bounce the user back into SSO in a loop.
			if (referer != null && matchesDefaultLoginPageUrl(referer)) {
				logger.debug("Referer {} contains {}, not redirecting", referer, loginPageName);
				// The referer is the login page itself, not redirecting
				return null;
			}

			// We're on the default login page, redirect to initiate SSO
			String osDestination = request.getParameter("os_destination");

			if (osDestination == null) {
				osDestination = request.getParameter("next");
			}

			if (osDestination == null) {
				osDestination = request.getParameter("nextUrl");
			}

			if (osDestination == null) {
				String origUrl = request.getParameter("origUrl");
				if (origUrl == null) {
					HttpSession session = request.getSession(false);
					if (session != null) {
						origUrl = (String) session.getAttribute("com.cenqua.fisheye.web.LoginServlet.ORIG_URL");
					}
				}

				if (origUrl != null && origUrl.length() > 0) {
					// origUrl may carry the context path or the absolute base URL; either prefix
					// is removed so the destination becomes relative like the other parameters.
					// With context "/fecru" and origUrl "/fecru/browse" the destination is
					// "/browse".
					if (contextPath.length() > 0 && origUrl.startsWith(contextPath)) {
						// origUrl contains the context path, which we need to remove
						osDestination = origUrl.substring(contextPath.length());
					} else if (origUrl.startsWith(getAbsoluteBaseUrl())) {
						// origUrl is absolute, strip the base url
						osDestination = origUrl.substring(getAbsoluteBaseUrl().length());
					} else {
						osDestination = origUrl;
					}
				}
			}
			if (osDestination == null) {
				// no destination to return to, initiate SSO without redirectTo
				logger.debug("os_destination was null, returning {}", getRelativeInitiateSSOUrl());
				return getRelativeInitiateSSOUrl();
			}

			// The destination is adjusted before both the non-SSO check and the encoding, so both
			// work on the same value.
			osDestination = RedirectChecker.adjustOsDestinationIfNecessary(osDestination);
			String osDestinationForNonSSOUrlCheck = osDestination;

			//if we are not supposed to lookup query strings
			if(!runningConfiguration.isIncludeQueryStringForEnforceSsoDestinations() && osDestinationForNonSSOUrlCheck.contains("?")) {
				//remove query string
				osDestinationForNonSSOUrlCheck = osDestinationForNonSSOUrlCheck.substring(0,osDestinationForNonSSOUrlCheck.indexOf('?'));
			}

			// Non-SSO destinations win over the login page redirect: a match leaves the user on
			// the normal login form.
			if (getNonSSOCheckResult(osDestinationForNonSSOUrlCheck)) {
				return null;
			}

			String encodedOsDestination = null;
			// UTF-8 is always supported by the JVM, so the catch block cannot run in practice; if
			// it did, the redirect would carry "redirectTo=null".
			try {
				encodedOsDestination = URLEncoder.encode(osDestination, UTF8);
			} catch (UnsupportedEncodingException e) {
				logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
			}
			logger.debug("Encoding destination from {} to {}",osDestination,encodedOsDestination);
			logger.debug("Returning {}?redirectTo={}",getRelativeInitiateSSOUrl(),encodedOsDestination);
			return  getRelativeInitiateSSOUrl() + "?redirectTo=" + encodedOsDestination;
		}

		// Less obvious case, redirect if url matches any forceSSODestination
		String stringToMatch;
		// This setting decides whether enforce-SSO patterns see the query string. The redirectTo
		// value always keeps the query string either way.
		if(runningConfiguration.isIncludeQueryStringForEnforceSsoDestinations()) {
			stringToMatch = pathWithQueryString;
		} else {
			stringToMatch = path;
		}
		// Patterns are tried in configured order and the first match decides. Each match is
		// bounded by the regex timeout, and a timeout ends the whole call with
		// TimeoutExceededException.
		for (String enforcedSsoDestination : runningConfiguration.getEnforceSsoDestinations()) {
			try {
				if (BoundedRegex.matches(enforcedSsoDestination,stringToMatch,getRegexTimeout())) {
					// A non-SSO match overrides an enforce-SSO match for the same URL.
					if (getNonSSOCheckResult(stringToMatch)) {
						return null;
					}
					String encodedPathWithQueryString = null;
					try {
						encodedPathWithQueryString = URLEncoder.encode(pathWithQueryString, UTF8);
					} catch (UnsupportedEncodingException e) {
						logger.error("URLencoding failed, THIS SHOULD NEVER HAPPEN!", e);
					}
					String redirectURL = getRelativeInitiateSSOUrl() + "?redirectTo=" + encodedPathWithQueryString;
					logger.debug("URL matched erforced SSO Regex {}, redirecting to {}", path, redirectURL);

					return redirectURL;
				}
			} catch (PatternSyntaxException e) {
				logger.error("Force SSO Pattern {} is invalid: {}", enforcedSsoDestination, e.getMessage());
				// We continue and hope that the next pattern is better.
			}

		}
		// No redirection
		return null;
	}

	/**
	 * @param osDestination the part of the URL (path + request parameters) that should be checked if it needs to match a Non-SSO loophole.
	 * @return true if the URL is identified as non-sso-url, false otherwise.
	 * @throws TimeoutExceededException
	 */
	private boolean getNonSSOCheckResult(@Nullable String osDestination) throws TimeoutExceededException {
		logger.debug("Checking if URL {} is Non-SSO.", osDestination);
		for (String nonSsoDestination : runningConfiguration.getNonSsoDestinations()) {
			try {
				if (osDestination != null && BoundedRegex.matches(nonSsoDestination, osDestination, getRegexTimeout())) {
					logger.debug("Not redirecting, this is a non-sso link url, which will always win over force-sso urls: {}", osDestination);
					return true;
				}
			} catch (PatternSyntaxException e) {
				logger.error("Non-SSO Pattern {} is invalid: {}", nonSsoDestination, e.getMessage());
				// We continue and hope that the next pattern is better.
			}
		}
		logger.debug("URL {} was not found in configuration as Non-SSO URL.", osDestination);
		return false;
	}

	@Override
	public SAMLWrapper getSamlWrapper() {
		return samlWrapper;
	}

	@Override
	public String generateSamlMetadata(boolean includeSigningCertificate, boolean includeEncryptionCertificate, boolean includeLogoutUrl)
			throws SAMLWrapperException {
		// Metadata needs a configured SAMLWrapper, which only exists after applyConfiguration
		// succeeded.
		if (!initialized) {
			logger.warn("SAML Single Sign On is not initialized, cannot create metadata!");
			throw new MetadataException("SAML Single Sign On is not initialized, cannot create metadata!");
		}

		return samlWrapper.createMetadata(getPostBindingURL(),getEntityId(),includeSigningCertificate,includeEncryptionCertificate,includeLogoutUrl,PluginProperties.isPostBindingEnabled());
	}

	@Override
	public boolean isReady() {
		// Both are needed: initialized may still be true from an earlier configuration while the
		// current configuration has become invalid.
		return initialized && runningConfiguration.isValid();
	}

	@Override
	public String getCanonicalBaseUrl() {
		String url = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
		logger.trace("returning canonical base URL {}", url);
		return url;
	}

	@Override
	public String getAbsoluteBaseUrl() {
		String url = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		logger.trace("returning absolute base URL {}", url);
		return url;
	}

	@Override
	public boolean isHttps() {
		return getAbsoluteBaseUrl().startsWith("https://");
	}

	@Override
	public String getRelativeBaseUrl() {
		return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
	}

	@Override
	public String getRelativeCanonicalBaseUrl() {
		return applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL);
	}

	/**
	 * This method figures out, if the request is triggering a redirection, and if so, in where we want to redirect the client.
	 *
	 * If $returnValue is null, no redirection is performed.
	 *
	 * Returns the relative url (relative to baseurl) that the current user should be redirected to
	 */
	@Override
	public String getRelativeRedirectURLForRequest(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
		if (logger.isTraceEnabled()) {
			logger.trace("Request is for {} | Request type is {} | ContentType is {} | Message is {}",
					new Object[] { request.getRequestURL(), request.getMethod(), request.getContentType(), request.getQueryString() });

			String servletPath = request.getServletPath();
			logger.trace("Servlet path is {}", servletPath);
		}

		boolean redirectLogin = runningConfiguration.isOverrideLoginUrl();

		// When login redirection is on but initialization failed, nothing is redirected, so users
		// are not sent into a broken SSO flow.
		if (!this.initialized && redirectLogin) {
			logger.warn("The SAMLSSOService is not initialized, no redirection is performed. Check the configuration.");

			return null;
		}

		// With no logout redirection and no login redirection there is nothing left to decide, so
		// the checks below are skipped.
		if (runningConfiguration.getOverrideLoggedOutUrlMethod() == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION && !redirectLogin) {
			return null;
		}

		// The nosso parameter is honored only when enabled in the configuration. Otherwise the
		// request goes on as if the parameter were absent.
		if (request.getParameter("nosso") != null) {
			if (runningConfiguration.isNossoEnabled()) {
				logger.trace("nosso parameter is present, not redirecting");
				return null;
			}
		}

		String userAgentHeader = request.getHeader("user-agent");
		// Matching is a plain substring test on the User-Agent header, not a regex. A request
		// without the header is never exempted here.
		for (String nonSsoUserAgent : runningConfiguration.getNonSsoUserAgents()) {
			if (userAgentHeader != null && userAgentHeader.contains(nonSsoUserAgent)) {
				logger.trace("Not redirecting, this is a non-sso user agent: {}", userAgentHeader);
				return null;
			}
		}

		// Logged in users may be redirected to the logout url, depending on the configuration.
		if (isLoggedInUser(request)) {
			// A logged-in user who opens the login page while the login form is prevented is sent
			// to the "logged in" page.
			if (runningConfiguration.isPreventLoginForm() && request.getServletPath().equals(getRelativeDefaultLoginPageUrl())) {
				return getRelativeBaseUrl() + "/plugins/servlet/samlsso/loggedin";
			} else {
				boolean noSSO = false;

				HttpSession session = request.getSession(false);
				if (session != null) {
					String idpAttribute = (String) session.getAttribute("identityProvider");

					// A session without an identityProvider attribute belongs to a user who did
					// not log in through SSO. REDIRECT_SSO_ONLY uses this to leave such users
					// alone.
					if (idpAttribute == null || idpAttribute.length() == 0) {
						noSSO = true;
					}
					switch (runningConfiguration.getOverrideLoggedOutUrlMethod()) {
					case REDIRECT_ALL:
						return getRelativeRedirectUrlForLogout(request);
					case REDIRECT_SSO_ONLY:
						if (noSSO) {
							return null;
						} else {
							return getRelativeRedirectUrlForLogout(request);
						}
					case NO_REDIRECTION:
						// fallthrough
					default:
						return null;
					}
				} else {
					logger.info("isLoggedInUser returned true, but there is no session- not redirecting");
					return null;
				}
			}
		} else if (redirectLogin) {
			return getRelativeRedirectUrlForLogin(request);

		} else {
			// Login is not redirected and the user is not logged in, do not redirect.
			logger.trace("Login redirection is disabled, returning null");

			return null;
		}
	}

	@Override
	public void configurationUpdated() {
		// Reload comes before apply so that applyConfiguration sees the new values. Other nodes
		// are notified only afterwards; they reload from storage themselves rather than receiving
		// the data.
		runningConfiguration.load();
		applyConfiguration();
		if(clusterNotificator != null) {
			logger.debug("Sending configuration updated message to the cluster");
			clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
		}
	}

	@Override
	public void configurationCleared() {
		logger.warn("Configuration was cleared, setting initialized-flag to false");
		// Only the flag is reset here. SAMLWrapper keeps its last configuration, but metadata
		// generation and redirection both check initialized and stop using it.
		this.initialized = false;
		if(clusterNotificator != null) {
			logger.debug("Sending configuration cleared message to the cluster");
			clusterNotificator.send(CONFIG_CLEARED_MESSAGE);
		}
	}

	@Override
	public void receiveClusterNotification(String message) {
		// Cluster messages are handled without sending anything back, so an update cannot echo
		// between nodes.
		if(message.equals(CONFIG_UPDATED_MESSAGE)) {
			logger.info("Configuration was updated on other cluster node. Reloading configuration.");
			runningConfiguration.load();
			applyConfiguration();
		} else if (message.equals(CONFIG_CLEARED_MESSAGE)) {
			logger.warn("Configuration was cleared on other cluster node, setting initialized-flag to false.");
			this.initialized = false;
		} else {
			logger.debug("Received message {} from cluster. Ignoring it.",message);
		}
	}

	@Override
	public void applyConfiguration() {
		// The initialized flag follows the result of every apply: an invalid configuration or a
		// failed configure resets it, even if it was set by an earlier success.
		if(!runningConfiguration.isValid()) {
			logger.warn("Configuration is not valid, not initializing.");
			this.initialized = false;
		} else {
			// A missing IdP only produces a warning. SAMLWrapper is still configured, and
			// initialized can still become true.
			if(getIdPConfigurations().size() < 1) {
				logger.warn("There is no IdP-configuration, configuration should be completed");
			}
			try {
				samlWrapper.configure(this,authenticationTrackerRepository);
				this.initialized = true;
			} catch (SAMLWrapperException e) {
				logger.error("Configuring SAMLWrapper failed",e);
				this.initialized = false;
			}

		}



	}

	@Override
	public boolean isJira() {
		return false;
	}
	
	@Override
	public boolean isJiraServiceDesk() {
		return false;
	}

	@Override
	public boolean isConfluence() {
		return false;
	}

	@Override
	public boolean isBamboo() {
		return false;
	}

	@Override
	public boolean isBitbucket() {
		return false;
	}

	@Override
	public boolean isFecru() {
		return false;
	}

	public boolean isEnforceResponseValidityDates() {
		return runningConfiguration.isEnforceResponseValidityDates();
	}

	public int getClockSkew() {
		return runningConfiguration.getClockSkew();
	}

	public boolean isEnforceResponseIDUniqueness() {
		return runningConfiguration.isEnforceResponseIDUniqueness();
	}

	@Override
	public RunningConfiguration getRunningConfiguration() {
		return runningConfiguration;
	}

	/**
	 * Returns an empty List
	 */
	@Override
	public List<String> getUserAttributeKeys() {
		return new ArrayList<String>();
	}

	@Override
	public long getRegexTimeout() {
		return runningConfiguration.getRegexTimeout();
	}

	/**
	 * @return true if the configuration was valid, otherwise returns false.
	 */
	public boolean enableSsoRedirect() {
		// Login redirection is switched on and stored only for a valid configuration, so an
		// incomplete setup cannot force every login through SSO.
		if(runningConfiguration.isValid()) {
			runningConfiguration.setOverrideLoginUrl(true);
			runningConfiguration.store();
			return true;
		} else {
			return false;
		}
	}

	public void disableSsoRedirect() {
		// The flag is always cleared in memory, but stored only when the configuration is valid,
		// so an invalid configuration is never persisted.
		runningConfiguration.setOverrideLoginUrl(false);
		if (runningConfiguration.isValid()) {
			runningConfiguration.store();
		}
	}

	/**
	 * This method checks, if any of the currentHeaders matches the supplied headerName, headerRegex
	 * combination.
	 * 
	 * Matching is always done through BoundedRegex.
	 * 
	 * @param currentHeaders an immutable map of headers
	 * @param namesAndValues the headerName, headerRegex passed through plugin configuration
	 * @param regexTimeout time out after which we bail out
	 * @return true if any of the w/ headerName and headerRegex specified headers match, false otherwise.
	 * @throws TimeoutExceededException
	 */
	public static boolean headersMatch(Map<String,String> currentHeaders, List<NameAndValue> namesAndValues, long regexTimeout) throws TimeoutExceededException {
		// Returns true on the first header that matches. A configured header with an empty or
		// blank regex matches on presence alone. Header names are compared exactly, as Map keys,
		// with no case folding.
		for (NameAndValue nameAndValue : namesAndValues) {
			if(currentHeaders.containsKey(nameAndValue.name)) {
				String value = nameAndValue.value;
				if(value == null || value.trim().isEmpty()) {
					// Match if header exists, but no regex is specified.
					return true;
				}
				if (BoundedRegex.matches(value,currentHeaders.get(nameAndValue.name),regexTimeout)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param relayState the url to redirect to, as received from Relay_State parameter
	 * @return the url where to redirect (either relayState or plugin config default redirection)
	 */
	@Override
	public @Nonnull String getRedirectURL(@Nonnull HttpServletRequest req, @Nullable String relayState, @Nonnull AuthenticationTracker tracker) {
		// The default target is built from the relative base URL plus the configured path. With
		// base "/confluence" and default "/dashboard.action" it is "/confluence/dashboard.action".
		String defaultRelativeRedirectUrl = getRelativeBaseUrl() + getRunningConfiguration().getDefaultRedirectUrl();
		boolean isSkipBaseUrlCheck = getRunningConfiguration().isSkipBaseUrlCheck();

		String baseUrlWithSlash = getBaseUrlForRequest(req);

		return RedirectChecker.getRedirectURL(isSkipBaseUrlCheck, baseUrlWithSlash, getRelativeBaseUrl(), relayState, defaultRelativeRedirectUrl, tracker);
	}

	/**
	 * Figure out the correct baseUrl for the current request.
	 * If there's a session, try looking up the idp configuration,
	 * if we find one, see whether the absolute baseUrl should be used,
	 * otherwise use the canonical baseUrl.
	 *
	 * Without a session, or if no idp configuration was found.
	 * Use the canonical baseUrl
	 */
	@Nonnull
	private String getBaseUrlForRequest(@Nonnull HttpServletRequest req) {
		CommonRunningIdpConfiguration idpConfiguration = null;
		HttpSession session = req.getSession(false);
		if (session != null) {
			String entityId = (String) session.getAttribute("identityProvider");
			if (entityId != null && ! entityId.isEmpty()) {
				idpConfiguration = runningConfiguration.getRunningIdpConfiguration(entityId);
				if (idpConfiguration == null) {
					logger.debug("Could not find idp configuration for EntityID {}", entityId);
				}
			} else {
				logger.debug("EntityID not present in session.");
			}
		}

		String baseUrlStr;
		// The absolute, request-derived base URL is used only when the user's IdP configuration
		// asks for it. In every other case the canonical base URL is used.
		if (idpConfiguration != null && idpConfiguration.isUseUrlFromRequest()) {
			baseUrlStr = getAbsoluteBaseUrl();
		} else {
			baseUrlStr = getCanonicalBaseUrl();
		}
		return baseUrlStr.endsWith("/") ? baseUrlStr : baseUrlStr + "/";
	}

	/**
	 * This method should return the absolute url that allows the user to skip SSO & use the normal
	 * login form.
	 * @return full url to login form
	 */
	@Override
	public String getAbsoluteNoSsoUrl() {
		// The bare "nosso" parameter is enough, since getRelativeRedirectURLForRequest only tests
		// whether the parameter is present; it still needs nosso to be enabled in the
		// configuration.
		return getAbsoluteBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
	}
}
