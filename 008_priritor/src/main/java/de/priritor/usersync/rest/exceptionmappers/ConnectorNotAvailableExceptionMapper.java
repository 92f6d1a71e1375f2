/*
 * Turns a missing connector into an HTTP 404 reply whose body is the exception, wrapped in an
 * ExceptionEntity and rendered as JSON.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link ConnectorNotAvailableException} to {@link Response}.
 */
@Provider
public class ConnectorNotAvailableExceptionMapper implements ExceptionMapper<ConnectorNotAvailableException> {

    @Override
    public Response toResponse(final ConnectorNotAvailableException e) {
        // This uses the same 404 status as the connector factory case, so clients cannot tell the
        // two apart by status alone and must read the body.
        return Response.status(Response.Status.NOT_FOUND)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
