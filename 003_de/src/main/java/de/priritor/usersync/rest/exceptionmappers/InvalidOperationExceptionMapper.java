/*
 * Maps an InvalidOperationException from a JAX-RS resource to an HTTP response, and is picked up
 * by the runtime because of @Provider.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.usersync.rest.entities.ExceptionEntity;
import de.priritor.usersync.util.Utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InvalidOperationExceptionMapper implements ExceptionMapper<InvalidOperationException> {

    @Override
    public Response toResponse(InvalidOperationException e) {
        // Status 400 Bad Request, with the ExceptionEntity for the exception passed through
        // Utils.asJson as the body.
        return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ExceptionEntity(e))).build();
    }
}
