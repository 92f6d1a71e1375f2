/*
 * Declares the operations a SAML single sign-on service offers on top of the SAMLWrapper
 * configuration it extends. These operations build the relative, absolute and canonical URLs used
 * for login, logout, nosso login and SSO entry, and resolve redirect targets for requests. The
 * interface also covers generating SAML metadata, reporting readiness and the running
 * configuration, reacting to configuration updates and cluster notifications, and telling which
 * host product is running.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import de.priritor.boundedregex.TimeoutExceededException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public interface SamlSsoService extends SAMLWrapperConfiguration {

    /**
     * Redirect resolution here may throw TimeoutExceededException from the bounded regex library
     * or InvalidUrlException, so callers must handle both.
     */
    String getRelativeRedirectUrlForLogin(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    /**
     * returns the redirect URL for /logout
     *
     * @param request the request that triggered this call
     * @return redirect url
     */
    String getRelativeRedirectUrlForLogout(HttpServletRequest request);

    boolean isLoggedInUser(HttpServletRequest request);

    SAMLWrapper getSamlWrapper();

    /**
     * The three flags choose signing, encryption and whether to refresh; failures surface as
     * SAMLWrapperException.
     */
    String generateSamlMetadata(boolean sign, boolean encrypt, boolean refresh) throws SAMLWrapperException;

    boolean isReady();

    String getAbsoluteBaseUrl();
    
    String getCanonicalBaseUrl();

    String getRelativeBaseUrl();
    
    String getRelativeCanonicalBaseUrl();
    
    String getRelativeInitiateSSOUrl();
    
    String getRelativeNossoLoginPageUrl();

    /**
     * The request and tracker must be non-null, while relayState may be null.
     */
    String getRedirectURL(@Nonnull HttpServletRequest request, @Nullable String relayState, @Nonnull AuthenticationTracker tmpTracker);

    String getRelativeRedirectURLForRequest(HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    String getCanonicalSSOURL();

    String getAbsoluteSsoURL();

    /**
     * @return the full SAML-URL that can be used by an idp to initiate a nosso-login
     */
    String getAbsoluteNoSsoUrl();

    String getRelativeLoggedOutPageUrl();

    long getRegexTimeout();

    boolean isHttps();

    RunningConfiguration getRunningConfiguration();

    void configurationUpdated();

    void receiveClusterNotification(String typeFlag);

    boolean isJira();

    boolean isJiraServiceDesk();

    boolean isConfluence();

    boolean isBitbucket();

    boolean isBamboo();

    boolean isFecru();

    List<String> getUserAttributeKeys();

    void applyConfiguration();

}
