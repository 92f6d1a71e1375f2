/*
 * Provides the plain OAuth2 endpoint on top of AbstractOidcAndOAuthServlet. GET and POST both go
 * to the parent's handleCommonRequest. This class supplies two hooks: a check that the resolved
 * IdP configuration is an OAuth2RunningIdpConfiguration, and the authorization-code exchange
 * delegated to OAuth2SpecificHelpers. An IOException from request handling is logged and not
 * rethrown.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class OAuth2SsoServlet extends AbstractOidcAndOAuthServlet {

  private static final Logger logger = LoggerFactory.getLogger(OAuth2SsoServlet.class);

  @Autowired
  public OAuth2SsoServlet(AuthenticationTrackerRepository authenticationTrackerRepository, final SamlSsoService samlSsoService, final TemplateRenderer renderer, AbstractLoginHandler loginHandler) {
    super(authenticationTrackerRepository, samlSsoService, renderer, loginHandler);
  }

  /**
   * If handleCommonRequest throws an IOException, it is only logged, so the client receives
   * whatever had been written to the response before it.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    try {
      handleCommonRequest(req, resp);
    } catch (IOException e) {
      logger.error("Following IOException happened", e);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    // Same handling as doPost, so the endpoint behaves identically for either HTTP method.
    try {
      handleCommonRequest(req, resp);
    } catch (IOException e) {
      logger.error("Following IOException happened", e);
    }
  }

  @Override
  protected boolean configClassMatchesConfigClassForChildServlet(CommonRunningIdpConfiguration idpConfig, AuthenticationTracker tracker) {
    // Any non-OAuth2 configuration records the actual class on the tracker, sets its status to
    // ERROR and returns false.
    if (idpConfig instanceof OAuth2RunningIdpConfiguration) {
      // OK ...
    } else {
      tracker.add (logger, SAMLAuthenticationTracker.Level.ERROR, "Found config is not of type OAuth2RunningConfiguration, but was {}", idpConfig.getClass());
      tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
      return false;
    }
    return true;
  }

  @Override
  protected OAuthFlowResult handleSpecificCodeFlow(OAuth2RunningIdpConfiguration config, String code, AuthenticationTracker tracker, String baseUrl) {
    // The base URL comes from samlSsoService.getAbsoluteBaseUrl(); the baseUrl argument is not
    // used here.
    return OAuth2SpecificHelpers.handleCodeFlow(config, code, tracker, samlSsoService.getAbsoluteBaseUrl());
  }
}
