/*
 * Answers a SyncAlreadyRunningException with HTTP 409 Conflict, returning the exception as a
 * JSON-serialized ExceptionEntity so clients can see why their request was refused.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link SyncAlreadyRunningException} to {@link Response}.
 */
@Provider
public class SyncAlreadyRunningExceptionMapper implements ExceptionMapper<SyncAlreadyRunningException> {

    @Override
    public Response toResponse(final SyncAlreadyRunningException e) {
        // Like the directory name clash, a 409 marks a conflict with current server state rather
        // than a malformed request.
        return Response.status(Response.Status.CONFLICT)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
