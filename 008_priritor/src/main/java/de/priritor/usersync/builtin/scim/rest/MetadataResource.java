/*
 * Serves the fixed SCIM discovery documents for resource types, schemas and the service provider
 * configuration. Each GET reads its JSON file from the classpath and returns it with the shared
 * no-cache header. Each POST to the same paths gets 405 Method Not Allowed with no body, so these
 * documents are read-only. No method reads the connectorId in the path, so every connector gets
 * the same documents.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;

import de.priritor.reconfigure.Utils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("usersync/connector/{connectorId}/scim/v2")
@UnrestrictedAccess
@Component
public class MetadataResource {

    @GET
    @Path("ResourceTypes")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getResourceTypes() {
        return Response.ok(Utils.readFromClasspath("/scim/ResourceTypes.json")).cacheControl(AbstractResource.ccNoCache).build();
    }

    @POST
    @Path("ResourceTypes")
    public Response postResourceTypes() {
        // The status is given as a bare number and no entity is set, so only the status and the
        // cache header reach the client.
        return Response.status(405).cacheControl(AbstractResource.ccNoCache).build();
    }

    @GET
    @Path("Schemas")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getSchemas() {
        return Response.ok(Utils.readFromClasspath("/scim/Schemas.json")).cacheControl(AbstractResource.ccNoCache).build();
    }

    @POST
    @Path("Schemas")
    public Response postSchemas() {
        return Response.status(405).cacheControl(AbstractResource.ccNoCache).build();
    }

    @GET
    @Path("ServiceProviderConfig")
    @Produces({MediaType.APPLICATION_JSON, "application/scim+json"})
    public Response getServiceProviderConfig() {
        return Response.ok(Utils.readFromClasspath("/scim/ServiceProviderConfig.json")).cacheControl(AbstractResource.ccNoCache).build();
    }

    @POST
    @Path("ServiceProviderConfig")
    public Response postServiceProviderConfig() {
        return Response.status(405).cacheControl(AbstractResource.ccNoCache).build();
    }
}
