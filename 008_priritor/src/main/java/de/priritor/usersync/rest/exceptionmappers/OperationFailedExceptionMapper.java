/*
 * Answers an AtlasUserOperationFailedException with HTTP 400 Bad Request, with the exception
 * wrapped in an ExceptionEntity and serialized to JSON as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link AtlasUserOperationFailedException} to {@link Response}.
 */
@Provider
public class OperationFailedExceptionMapper implements ExceptionMapper<AtlasUserOperationFailedException> {

    /**
     * The class name drops the AtlasUser prefix, but only that exception type and its subclasses
     * reach this method.
     */
    @Override
    public Response toResponse(final AtlasUserOperationFailedException e) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
