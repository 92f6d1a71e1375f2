/*
 * Turns an InsufficientUserPrivilegeException thrown by a JAX-RS resource into a 403 Forbidden
 * response carrying the exception's message and type.
 */
package de.priritor.reconfigure;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {
    @Override
    public Response toResponse(InsufficientUserPrivilegeException e) {
        return Response.status(Response.Status.FORBIDDEN).entity(new ExceptionEntity(e)).build();
    }
}
