/*
 * Handles the redirect back from an OAuth provider in the authorization-code flow and renders the
 * result as a page through the template passed to the superclass. The state parameter carries the
 * connector's unique id. The servlet looks up that connector, checks that it supports the
 * authorization-code flow, and passes the code parameter on so the connector can request an access
 * token. Each failure is rendered as an error page. A missing state, a missing code, a wrong
 * connector type, or an unknown connector gives status 400. Factory, configuration and token
 * failures give status 500, and only the factory and configuration failures are logged.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.OAuthAuthorizationCodeConnector;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Servlet responsible for handling returns during authorization with an oauth provider.
 */
@UnrestrictedAccess
@Component
public class OauthServlet extends AbstractOAuthServlet
{
    private static final Logger logger = LoggerFactory.getLogger(OauthServlet.class);

    private final ConnectorService connectorService;

    @Inject
    public OauthServlet(ConnectorService connectorService,
                        final @ComponentImport TemplateRenderer templateRenderer)
    {
        super(templateRenderer, "/oauthAuthorization.vm");
        this.connectorService = connectorService;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    {
        // The header is set before any branch renders, so success pages and error pages alike are
        // never cached.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");

        String code = req.getParameter("code");
        String state = req.getParameter("state");
        // State is checked first because without it no connector can be looked up.
        if (state == null)
        {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "state-parameter is missing", resp);
            return;
        }
        try
        {
            Connector<?> connector = connectorService.getConnectorByUniqueId(state).getConnector();
            // The connector type is checked before the code. For this reason a request with a
            // valid state but no code, sent to a connector that does not use this flow, reports
            // the type error rather than the missing code.
            if (!(connector instanceof OAuthAuthorizationCodeConnector))
            {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no AuthorizationCodeConnector", resp);
            }
            else if (code == null)
            {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Parameter code is missing in request", resp);
            }
            else
            {
                OAuthAuthorizationCodeConnector oAuthAuthorizationCodeFlow = (OAuthAuthorizationCodeConnector) connector;
                // The success page is rendered only if this call returns normally. An
                // AccessTokenException skips to its handler, which shows the exception message to
                // the user.
                oAuthAuthorizationCodeFlow.requestAccessToken(code);

                renderPage(HttpServletResponse.SC_OK,
                        true,
                        "Authorization was successful. Please close this window, return to the connector configuration page, and close the modal to proceed with synchronization.",
                        resp);
            }

        } catch (ConnectorNotFoundException e) {
            // An unknown state value ends up here, which includes a request that is also missing
            // its code.
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
        } catch (ConnectorFactoryNotAvailableException e) {
            logger.warn("Connector Factory is not available", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
        } catch (ConfigurationFailedException e) {
            logger.warn("Connector Configuration failed", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
        } catch (AccessTokenException e) {
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to request access token: " + e.getMessage(), resp);
        }
    }

}
