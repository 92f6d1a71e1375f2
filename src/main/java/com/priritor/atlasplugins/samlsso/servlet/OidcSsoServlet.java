/*
 * Provides the OpenID Connect endpoint, sharing the request flow of AbstractOidcAndOAuthServlet
 * with the OAuth2 servlet. GET and POST both go to handleCommonRequest, and an IOException is only
 * logged. The type check accepts only OidcRunningIdpConfiguration. The code exchange is handed to
 * OidcService together with the running configuration and the absolute base URL. A
 * JsonProcessingException from that exchange is returned as an OAuthFlowResult carrying the
 * message, not thrown.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.oidc.OidcService;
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

public class OidcSsoServlet extends AbstractOidcAndOAuthServlet {

  private static final Logger logger = LoggerFactory.getLogger(OidcSsoServlet.class);

  @Autowired
  public OidcSsoServlet(AbstractLoginHandler loginHandler, AuthenticationTrackerRepository authenticationTrackerRepository, SamlSsoService samlSsoService, TemplateRenderer renderer) {
    super(authenticationTrackerRepository, samlSsoService, renderer, loginHandler);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
    // An IOException stops handling with only a log entry; the response is left as written so far.
    try {
      handleCommonRequest(req, resp);
    } catch (IOException e) {
      logger.error("Something went wrong when doing some IO operation", e);
    }
  }


  @Override
  protected boolean configClassMatchesConfigClassForChildServlet(CommonRunningIdpConfiguration idpConfig, AuthenticationTracker tracker) {
    // Any other configuration type is recorded on the tracker with its class, sets the status to
    // ERROR and returns false.
    if (idpConfig instanceof OidcRunningIdpConfiguration) {
      // Ok ...
    } else {
      tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Found config is not of type OidcRunningIdpConfiguration, but was {}", idpConfig.getClass());
      tracker.setStatus(SAMLAuthenticationTracker.Status.ERROR);
      return false;
    }
    return true;
  }

  @Override
  protected OAuthFlowResult handleSpecificCodeFlow(OAuth2RunningIdpConfiguration config, String code, AuthenticationTracker tracker, String baseUrl) {
    try {
      // The cast succeeds only for an OidcRunningIdpConfiguration, the type accepted by
      // configClassMatchesConfigClassForChildServlet; any other type throws ClassCastException.
      // Unlike the OAuth2 servlet, this call also passes the running configuration.
      return OidcService.handleCodeFlow((OidcRunningIdpConfiguration)config, code, tracker, samlSsoService.getRunningConfiguration() ,samlSsoService.getAbsoluteBaseUrl());
    } catch (JsonProcessingException e) {
      // The failure becomes a flow result whose text includes the Jackson message, so the caller
      // gets a result object either way.
      return new OAuthFlowResult("During logging a json, the following happened " + e.getMessage());
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
    // Same handling as doGet, so the IdP may call back with either method.
    try {
      handleCommonRequest(req, resp);
    } catch (IOException e) {
      logger.error("Something went wrong when doing some IO operation", e);
    }
  }

}
