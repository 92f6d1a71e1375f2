/*
 * Runs an on-demand connection test for a single configured user-sync connector and returns its
 * outcome as JSON over a GET request. The caller must pass the sysadmin check first. The connector
 * is then looked up by its unique id through the connector service and its stored validation
 * result is checked. Only a connector that passes validation has its own test run. Every failure
 * after the privilege check answers with a small JSON message object instead of throwing.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("connectionTestRestResource")
@Path("/usersync/connectionTest")
public class ConnectionTestRestResource {

    /**
     * Shared by the successful response so that browsers and proxies neither store nor reuse a
     * test result; each call reflects the connector as it is at that moment.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;
    private final Logger logger = LoggerFactory.getLogger(ConnectionTestRestResource.class);

    @Inject
    public ConnectionTestRestResource(final PrivilegeChecker privilegeChecker, final ConnectorService connectorService) {
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response doConnectionTest(@QueryParam("connectorUID") String connectorUID, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Runs before anything else, so a caller failing the check leaves through
        // InsufficientUserPrivilegeException without any connector being looked up.
        privilegeChecker.checkSysAdmin(request);
        // Only a missing query parameter is caught here; an empty string passes and goes on to the
        // lookup.
        if (connectorUID == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(" {\"message\": \"You must provide the connector UID\"}").build();
        }
        final ConnectorAndValidationResult<Connector<ConnectorConfiguration>, ConnectorConfiguration> connector;
        try {
            connector = connectorService.getConnectorByUniqueId(connectorUID);
        } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            logger.error("Could not find connector because ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(" {\"message\": \"Could not load the connector, please check the logs\"}").build();
        }
        // A connector whose configuration failed validation is never tested; this case is answered
        // with 500 as well.
        if (!connector.getValidationResult().isValid()) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(" {\"message\": \"Cannot do connection test because connector is not valid\"}").build();
        }
        // The connector's own doConnectionTest result is wrapped unchanged in the result entity
        // and serialised with JSONUtil.
        final ConnectionTestResultEntity result = new ConnectionTestResultEntity(connector.getConnector().doConnectionTest());
        return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
    }
}
