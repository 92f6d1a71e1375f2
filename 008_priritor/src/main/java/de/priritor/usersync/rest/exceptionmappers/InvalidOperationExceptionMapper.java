/*
 * Answers an InvalidOperationException with HTTP 400 Bad Request and a JSON body built from an
 * ExceptionEntity that wraps the exception.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link InvalidOperationException} to {@link Response}.
 */
@Provider
public class InvalidOperationExceptionMapper implements ExceptionMapper<InvalidOperationException> {

    @Override
    public Response toResponse(final InvalidOperationException e) {
        // This shares the 400 status with the JSON deserialization and operation failure mappers,
        // so clients must read the body to tell these cases apart.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
