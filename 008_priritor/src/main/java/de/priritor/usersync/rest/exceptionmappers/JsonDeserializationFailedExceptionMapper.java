/*
 * Turns a JSONUtil.JsonDeserializationFailedException into HTTP 400 Bad Request, treating
 * unreadable input as a client error and returning the exception as a JSON-serialized
 * ExceptionEntity.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link JSONUtil.JsonDeserializationFailedException} to {@link Response}.
 */
@Provider
public class JsonDeserializationFailedExceptionMapper
        implements ExceptionMapper<JSONUtil.JsonDeserializationFailedException> {

    @Override
    public Response toResponse(final JSONUtil.JsonDeserializationFailedException e) {
        // Replying with 400 keeps malformed request input from surfacing as a server error.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
