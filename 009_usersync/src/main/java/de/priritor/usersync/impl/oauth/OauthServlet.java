/*
 * Handles the redirect back from an OAuth authorization server. The request's state parameter is
 * used as a connector's unique id, and the code parameter is handed to that connector so it can
 * exchange it for an access token. Each handled outcome, success or failure, is rendered through
 * the base class's shared template with a matching HTTP status. The checks run in a fixed order:
 * missing state, then connector lookup, then connector type, then missing code.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;
import de.priritor.usersync.spi.Connector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OauthServlet extends AbstractOAuthServlet
{
    private static final Logger logger = LoggerFactory.getLogger(OauthServlet.class);

    private final ConnectorService connectorService;

    @Autowired
    public OauthServlet(ConnectorService connectorService,
                        @ComponentImport TemplateRenderer templateRenderer)
    {
        // The template path is fixed here, and the base constructor reads it from the classpath
        // once, so every request reuses the loaded template text.
        super(templateRenderer, "/oauthAuthorization.vm");
        this.connectorService = connectorService;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    {
        // disable Caching
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");

        String code = req.getParameter("code");
        String state = req.getParameter("state");
        // Without state there is no way to tell which connector started the flow, so the request
        // is rejected before any lookup is attempted.
        if (state == null) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "state-parameter is missing", resp);
            return;
        }
        try {
            // An unknown id raises ConnectorNotFoundException, which the catch below turns into a
            // 400, because an unknown state is a problem with the request.
            Connector<?> loadedConnector = connectorService.getConnectorByUniqueId(state).getConnector();
            // instanceof is also false for a null connector, so a null result lands in this error
            // branch as well.
            if (!(loadedConnector instanceof AbstractOAuthAuthorizationCodeConnector)) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no AuthorizationCodeConnector", resp);
            }
            else if (code == null) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Parameter code is missing in request", resp);
            }
            else {
                AbstractOAuthAuthorizationCodeConnector<?> connector = (AbstractOAuthAuthorizationCodeConnector<?>) loadedConnector;
                // A failure here raises AccessTokenException, whose message is appended to the 500
                // page text below.
                connector.requestAccessToken(code);

                renderPage(HttpServletResponse.SC_OK, true, "Authorization was successful", resp);
            }
        }
        catch (ConnectorNotFoundException e) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
        }
        catch (ConnectorFactoryNotAvailableException e) {
            // Only the factory and configuration failures are logged with their exception.
            // Not-found and token errors are rendered without a log entry.
            logger.warn("Connector Factory is not available", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
        }
        catch (ConfigurationFailedException e) {
            logger.warn("Connector Configuration failed", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
        }
        catch (AccessTokenException e) {
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to request access token: " + e.getMessage(), resp);
        }
    }

}
