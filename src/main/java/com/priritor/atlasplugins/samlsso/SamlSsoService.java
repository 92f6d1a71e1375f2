/*
 * Declares the SSO service contract used by the product-specific handlers. It extends
 * SAMLWrapperConfiguration and exposes the SAML wrapper, the running configuration, redirect and
 * page URLs for login and logout, SAML metadata generation, and checks for which host product is
 * running.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Interface for the service handling the getting, setting and updating of the
 * configuration of the SSO and initiating the logins and logouts
 */
public interface SamlSsoService extends SAMLWrapperConfiguration {

  String executeLogout(HttpServletRequest request);

  /**
   * Computing the login redirect can fail with a TimeoutExceededException from the bounded regex
   * utility, or with an InvalidUrlException.
   */
  String getRelativeRedirectUrlForLogin(HttpServletRequest httpServletRequest) throws TimeoutExceededException, InvalidUrlException;

  String getRelativeRedirectUrlForLogout(HttpServletRequest httpServletRequest);

  boolean isLoggedInUser(HttpServletRequest httpServletRequest);

  SAMLWrapper getSamlWrapper();

  String generateSamlMetadata(boolean useSignature, boolean useEncryption, boolean withExpiration) throws SAMLWrapperException;

  boolean isReady();

  /**
   * Base URL getters come in absolute, canonical and relative forms; the relative ones pair with
   * the relative page URLs below.
   */
  String getAbsoluteBaseUrl();
  String getCanonicalBaseUrl();

  String getRelativeBaseUrl();
  String getRelativeCanonicalBaseUrl();

  String getRelativeInitiateSSOUrl();
  String getRelativeNossoLoginPageUrl();

  /**
   * relayState may be null, but a tracker is required.
   */
  String getRedirectURL(@Nonnull HttpServletRequest httpServletRequest, @Nullable String relayState, @Nonnull AuthenticationTracker tracker);
  String getRelativeRedirectURLForRequest(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

  String getCanonicalSSOURL();
  String getAbsoluteSsoURL();
  String getAbsoluteNoSsoUrl();
  String getRelativeLoggedOutPageUrl();

  long getRegexTimeout();

  boolean isHttps();

  RunningConfiguration getRunningConfiguration();

  /**
   * Two ways to apply configuration changes: a local update notice, and a configuration string
   * received as a cluster notification.
   */
  void configurationUpdated();
  void receiveClusterNotification(String configuration);

  boolean isJira();
  boolean isJiraServiceDesk();
  boolean isConfluence();
  boolean isBitbucket();
  boolean isBamboo();
  boolean isFecru();

  List<String> getUserAttributeKeys();

  void applyConfiguration();

}
