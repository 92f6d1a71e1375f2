/*
 * Handles logout requests by passing them to SingleLogoutService once the SSO service reports it
 * is ready. Readiness failures and SingleLogoutServiceException both end in sendError.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.SingleLogoutService;
import com.priritor.atlasplugins.samlsso.SingleLogoutServiceException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutServlet extends BasicServlet {

  private static final long serialVersionUID = -6848231299782192696L;

  private final SingleLogoutService singleLogoutService;

  public LogoutServlet(SamlSsoService samlSsoComponent, TemplateRenderer renderer, SingleLogoutService singleLogoutService) {
    super(samlSsoComponent, renderer);
    this.singleLogoutService = singleLogoutService;
  }

  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The readiness check comes first, so the logout service is never called while SSO is
    // uninitialised.
    if (!samlSsoService.isReady()) {
      sendError(resp, null, "SAML SingleSignOn is not initialized, check the configuration", null);
      return;
    }

    try {
      singleLogoutService.doSingleLogout(req, resp);
    } catch (SingleLogoutServiceException e) {
      // The exception's message becomes the error text, and the exception itself is handed to
      // sendError as well.
      sendError(resp, null, e.getMessage(), e);
    }
  }

}
