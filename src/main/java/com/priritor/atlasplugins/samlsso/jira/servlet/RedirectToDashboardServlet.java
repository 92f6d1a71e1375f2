/*
 * Redirects the browser to the Jira dashboard, passing on a numeric selectPageId query parameter
 * when one is present. The constructor builds both target paths once from the relative base URL.
 * Each request then only picks one of them in buildRedirectUrl and sends a redirect that caches
 * are told not to store.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class RedirectToDashboardServlet extends BasicServlet {

  /**
   * Dashboard path under the relative base URL, and the only target that can carry a page id.
   */
  private final String secureDashboardPath;
  private final String defaultDashboardPath;

  @Autowired
  public RedirectToDashboardServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
    super(samlSsoService, renderer);
    String relativeBaseUrl = samlSsoService.getRelativeBaseUrl();
    this.secureDashboardPath = relativeBaseUrl + "/secure/Dashboard.jspa";
    this.defaultDashboardPath = relativeBaseUrl + "/default.jsp";
  }

  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

    // A missing parameter gives null, which selects the plain dashboard path.
    String pageId = req.getParameter("selectPageId");
    String redirectUrl = buildRedirectUrl(pageId);

    // Keeps browsers and proxies from storing this redirect, so a later request is decided again
    // from its own selectPageId.
    resp.setHeader(
        "cache-control",
        "no-cache, no-store, must-revalidate");
    resp.sendRedirect(redirectUrl);
  }

  /**
   * Has three outcomes: null gives the plain dashboard path, a parseable int gives the dashboard
   * path with selectPageId appended, and anything else, such as "abc" or an empty string, falls
   * back to default.jsp.
   */
  private String buildRedirectUrl(String pageId) {
    if (pageId == null) {
      return this.secureDashboardPath;
    }

    try {
      // The parsed int is appended rather than the raw string, so only a normalised number reaches
      // the URL. For example, "007" becomes "?selectPageId=7".
      int parsedPageId = Integer.parseInt(pageId);
      // ok, now we know we have a valid pageID, let's append it
      return this.secureDashboardPath + "?selectPageId=" + parsedPageId;
    } catch (NumberFormatException ex) {
      // still something went wrong... redirect to default.jsp
      return this.defaultDashboardPath;
    }
  }
}
