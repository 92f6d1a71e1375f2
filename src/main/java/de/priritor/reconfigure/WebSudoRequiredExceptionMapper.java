/*
 * Turns a WebSudoRequiredException thrown by a JAX-RS resource into a 401 Unauthorized response
 * carrying the exception's message and type.
 */
package de.priritor.reconfigure;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebSudoRequiredExceptionMapper implements ExceptionMapper<WebSudoRequiredException> {
    @Override
    public Response toResponse(WebSudoRequiredException e) {
        return Response.status(Response.Status.UNAUTHORIZED).entity(new ExceptionEntity(e)).build();
    }
}
