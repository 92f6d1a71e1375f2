/*
 * Turns a missing connector factory into an HTTP 404 reply whose body is the exception, wrapped in
 * an ExceptionEntity and serialized to JSON.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link ConnectorFactoryNotAvailableException} to {@link Response}.
 */
@Provider
public class ConnectorFactoryNotAvailableExceptionMapper
        implements ExceptionMapper<ConnectorFactoryNotAvailableException> {

    @Override
    public Response toResponse(final ConnectorFactoryNotAvailableException e) {
        return Response.status(Response.Status.NOT_FOUND)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
