/*
 * Serves the SCIM discovery documents (resource types, schemas and service provider configuration)
 * as static JSON files read from the classpath. No privilege check runs and the connectorId path
 * segment is never read, so every connector id returns the same content, and @AnonymousAllowed
 * admits callers without a login.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import de.priritor.reconfigure.Utils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("usersync/connector/{connectorId}/scim/v2")
@AnonymousAllowed
public class MetadataResource {

    @GET
    @Path("ResourceTypes")
    @Produces({"application/json", "application/scim+json"})
    public javax.ws.rs.core.Response getResourceTypes(){
        // The file is read from the classpath on every request; nothing is cached in this class.
        return javax.ws.rs.core.Response.ok(Utils.readFromClasspath("/scim/ResourceTypes.json")).build();
    }

    @GET
    @Path("Schemas")
    @Produces({"application/json", "application/scim+json"})
    public javax.ws.rs.core.Response getSchemas(){
        return javax.ws.rs.core.Response.ok(Utils.readFromClasspath("/scim/Schemas.json")).build();
    }

    @GET
    @Path("ServiceProviderConfig")
    @Produces({"application/json", "application/scim+json"})
    public javax.ws.rs.core.Response getServiceProviderConfig(){
        return javax.ws.rs.core.Response.ok(Utils.readFromClasspath("/scim/ServiceProviderConfig.json")).build();
    }

}
