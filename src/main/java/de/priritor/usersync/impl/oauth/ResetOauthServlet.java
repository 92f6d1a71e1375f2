/*
 * Clears the stored OAuth authorization of a connector at a system administrator's request. The
 * caller's privileges are checked first. Then the connectorId parameter is resolved through the
 * connector service, and if the connector is an OAuthConnector, its resetAuthorization is called.
 * Each handled outcome is rendered through the shared base template with a matching HTTP status.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.OAuthConnector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResetOauthServlet extends AbstractOAuthServlet
{
    private static final Logger logger = LoggerFactory.getLogger(ResetOauthServlet.class);

    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Autowired
    public ResetOauthServlet(PrivilegeChecker privilegeChecker, ConnectorService connectorService,
                             @ComponentImport TemplateRenderer templateRenderer)
    {
        // Uses its own template, separate from the authorization callback's, and the base
        // constructor loads it once.
        super(templateRenderer, "/resetOauthAuthorization.vm");

        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    {
        // disable Caching
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");

        try {
            // Checked before any parameter is read, so a non-admin gets 403 even for a missing or
            // unknown connectorId and cannot probe which connectors exist.
            privilegeChecker.checkSysAdmin(req);
        }
        catch (InsufficientUserPrivilegeException e) {
            renderErrorPage(HttpServletResponse.SC_FORBIDDEN, "You don't have the required privileges to do this operation.", resp);
            // The return is needed: without it the lookup and reset would still run after the
            // forbidden page had been written.
            return;
        }

        String connectorId = req.getParameter("connectorId");
        // Only an absent parameter is caught here. An empty string goes on to the lookup and fails
        // there as not found.
        if (connectorId == null) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "connectorId is missing", resp);
            return;
        }
        try {
            Connector<?> loadedConnector = connectorService.getConnectorByUniqueId(connectorId).getConnector();
            // instanceof is also false for null, so a null connector gets the same 400 as a
            // connector without OAuth.
            if (!(loadedConnector instanceof OAuthConnector)) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no OAuthConnector", resp);
            } else {
                OAuthConnector connector = (OAuthConnector) loadedConnector;
                // The success page is rendered only if this call returns without throwing.
                connector.resetAuthorization();

                renderPage(HttpServletResponse.SC_OK, true, "Authorization was successfully reset. Please close this window and reload the connector page.", resp);
            }
        }
        catch (ConnectorNotFoundException e) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
        }
        catch (ConnectorFactoryNotAvailableException e) {
            // Only the factory and configuration failures are logged with their exception and
            // answered with a 500. Not-found is a 400 with no log entry.
            logger.warn("Connector Factory is not available", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
        }
        catch (ConfigurationFailedException e) {
            logger.warn("Connector Configuration failed", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
        }
    }
}
