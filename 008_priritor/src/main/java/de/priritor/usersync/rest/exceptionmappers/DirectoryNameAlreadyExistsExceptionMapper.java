/*
 * Reports a directory name clash to REST clients as HTTP 409 Conflict, with the exception wrapped
 * in an ExceptionEntity and serialized to JSON as the body.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link DirectoryNameExistsAlreadyException} to {@link Response}.
 */
@Provider
public class DirectoryNameAlreadyExistsExceptionMapper implements ExceptionMapper<DirectoryNameExistsAlreadyException> {

    @Override
    public Response toResponse(final DirectoryNameExistsAlreadyException e) {
        // A 409 signals that the request clashes with existing state rather than being malformed.
        return Response.status(Response.Status.CONFLICT)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
