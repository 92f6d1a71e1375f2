/*
 * Maps the rest package's own InsufficientUserPrivilegeException to an HTTP response, and is
 * registered with the JAX-RS runtime through @Provider.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.usersync.rest.InsufficientUserPrivilegeException;
import de.priritor.usersync.rest.entities.ExceptionEntity;
import de.priritor.usersync.util.Utils;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {
    @Override
    public Response toResponse(final InsufficientUserPrivilegeException e) {
        // Status 403 Forbidden, with the exception wrapped in an ExceptionEntity and passed
        // through Utils.asJson as the body.
        return Response.status(Response.Status.FORBIDDEN).entity(Utils.asJson(new ExceptionEntity(e))).build();
    }
}
