/*
 * Declares the operations of the SAML single sign-on service: building redirect URLs for login and
 * logout, running logout, checking whether a request belongs to a logged-in user, generating SAML
 * metadata, and exposing base URLs, the host product and the running configuration. It also
 * extends SAMLWrapperConfiguration, so any implementation serves as configuration for the SAML
 * wrapper as well.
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

public interface SamlSsoService extends SAMLWrapperConfiguration {
    String executeLogout(HttpServletRequest request);

    /**
     * Callers must handle TimeoutExceededException from the bounded regex utilities as well as
     * InvalidUrlException; the same holds for getRelativeRedirectURLForRequest.
     */
    String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    String getRelativeRedirectUrlForLogout(HttpServletRequest request);

    boolean isLoggedInUser(HttpServletRequest request);

    SAMLWrapper getSamlWrapper();

    /**
     * generate the SAML metadata
     *
     * @param validityDays for how long the metadata should be valid
     * @return the generated metadata
     * @throws SAMLWrapperException
     */
    String generateSamlMetadata(int validityDays) throws SAMLWrapperException;

    boolean isReady();

    String getAbsoluteBaseUrl();

    String getCanonicalBaseUrl();

    String getRelativeBaseUrl();

    String getRelativeCanonicalBaseUrl();

    String getRelativeInitiateSSOUrl();

    String getRelativeNossoLoginPageUrl();

    /**
     * Request and tracker are marked non-null, while relayState may be null, so callers without a
     * relay state still pass the tracker.
     */
    String getRedirectURL(@Nonnull HttpServletRequest request, @Nullable String relayState, @Nonnull AuthenticationTracker authenticationTracker);

    String getRelativeRedirectURLForRequest(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    String getCanonicalSSOURL();

    String getAbsoluteSsoURL();

    String getAbsoluteNoSsoUrl();

    String getRelativeLoggedOutPageUrl();

    long getRegexTimeout();

    boolean isHttps();

    RunningConfiguration getRunningConfiguration();

    void configurationUpdated();

    /**
     * Receives a cluster notification as a plain string; configurationUpdated and
     * applyConfiguration are its configuration-side counterparts.
     */
    void receiveClusterNotification(String notification);

    boolean isJira();

    boolean isJiraServiceDesk();

    boolean isConfluence();

    boolean isBitbucket();

    boolean isBamboo();

    boolean isFecru();

    List<String> getUserAttributeKeys();

    void applyConfiguration();

}
