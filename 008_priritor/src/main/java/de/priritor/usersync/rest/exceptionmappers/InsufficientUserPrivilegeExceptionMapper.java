/*
 * Answers an InsufficientUserPrivilegeException with HTTP 403 Forbidden, putting the exception
 * into an ExceptionEntity and serializing it to JSON as the response body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link InsufficientUserPrivilegeException} to {@link Response}.
 */
@Provider
public class InsufficientUserPrivilegeExceptionMapper implements ExceptionMapper<InsufficientUserPrivilegeException> {

    @Override
    public Response toResponse(final InsufficientUserPrivilegeException e) {
        // A 403 Forbidden tells the client the request was understood but refused, unlike a 401,
        // which asks for authentication.
        return Response.status(Response.Status.FORBIDDEN)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
