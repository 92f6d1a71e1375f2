/*
 * Renders the edit page for one connector, picked by the numeric "id" request parameter. It does
 * the same header, privilege and license steps as the base template servlet, but it extends
 * HttpServlet directly so it can look up the connector and map lookup failures to HTTP errors. The
 * connector supplies an HTML configuration fragment. That fragment, the license flags, the
 * updateOnLogin flag, the read-only mode and any OAuth result parameters go into one context map,
 * which the template renderer writes to the response.
 */
package de.priritor.usersync.frontend;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.licensechecker.LicenseChecker;
import de.priritor.licensechecker.LicenseStatus;
import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.rest.InsufficientUserPrivilegeException;
import de.priritor.usersync.rest.PrivilegeChecker;
import de.priritor.usersync.spi.Connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Named(value = "editConnectorServlet")
public class EditConnectorServlet extends HttpServlet {

    private final ConnectorService connectorService;
    private final PrivilegeChecker privilegeChecker;
    private final TemplateRenderer templateRenderer;
    private final String templatePath;
    /**
     * Created once per servlet instance and reused by every doGet call. Each request overwrites
     * its keys with put before rendering.
     */
    private final Map<String, Object> context;
    private final LicenseChecker licenseChecker;
    private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;


    @Inject
    public EditConnectorServlet(final PrivilegeChecker privilegeChecker,
                                final ConnectorService connectorService,
                                @ComponentImport final TemplateRenderer templateRenderer,
                                LicenseChecker licenseChecker,
                                ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector) {

        this.connectorService = connectorService;
        this.privilegeChecker = privilegeChecker;
        this.templateRenderer = templateRenderer;
        this.templatePath = "usersync-web/admin/edit-connector/index.vm";
        this.context = new HashMap<>();
        this.licenseChecker = licenseChecker;
        this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
    }



    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

        // Stops browsers and proxies from caching the page, so each visit reloads current
        // connector and license state.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");

        try {
            // A failed privilege check ends the request with 403 and the exception's message,
            // before any license or connector lookup.
            privilegeChecker.checkPrivileges(request);
        } catch (InsufficientUserPrivilegeException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }

        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        context.put("licensed", licenseStatus.isLicensed());
        context.put("licenseMessage", licenseStatus.getMessage());
        // Boolean.parseBoolean gives true only for "true", ignoring case. A missing or null
        // property, or any other text, yields false.
        context.put("updateOnLogin", Boolean.parseBoolean(PluginProperties.get("updateOnLogin")));
        context.put("readonlymode", confluenceReadOnlyModeDetector.isReadOnlyMode());

        // The id is required. Without it the else branch answers 400, and nothing else is looked
        // up or rendered.
        String connectorIdString = request.getParameter("id");


        if (connectorIdString != null) {
            try {
                // For example, "12" becomes 12 and goes on to the lookup. "abc" or an empty string
                // throws NumberFormatException and is answered with 400.
                int connectorId = Integer.parseInt(connectorIdString);
                // Failures from the lookup or from building the fragment map to different
                // statuses: 404 when no connector has this id, 503 when its factory is not
                // registered, and 500 when applying the configuration fails.
                Connector connector = connectorService.getConnector(connectorId);
                // The content type is set only on the success path. Error responses keep whatever
                // sendError produces.
                response.setContentType("text/html;charset=utf-8");

                context.put("configurationFragment", connector.getConfigurationFragment());
                // A fixed marker string the template can print to show that context variables
                // reach the connector's fragment.
                context.put("test", "If you can read this the context variables are replaced correctly in the fragment.");
                // These echo the OAuth result parameters from the query string into the page. Each
                // is null when the parameter is absent.
                context.put("oauthstatus", request.getParameter("oauthstatus"));
                context.put("oauthmsg", request.getParameter("oauthmsg"));
                context.put("oauthdesc", request.getParameter("oauthdesc"));

                templateRenderer.render(templatePath, context, response.getWriter());
            } catch (NumberFormatException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Connector id is not numeric " + connectorIdString);
            } catch (ConnectorNotFoundException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Connector " + connectorIdString + " was not found.");
            } catch (ConnectorFactoryNotAvailableException e) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "ConnectorFactory for " + connectorIdString + " was not available.");
            } catch (ConfigurationFailedException e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Applying configuraton to " + connectorIdString + " failed.");
            }


        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Connector id is required");
        }
    }
}
