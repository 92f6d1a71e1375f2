/*
 * Answers a DirectoryNotFoundException with HTTP 404 Not Found and a JSON body built from an
 * ExceptionEntity that wraps the exception.
 */
package de.priritor.usersync.rest.exceptionmappers;

import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.ExceptionEntity;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Transforms {@link DirectoryNotFoundException} to {@link Response}.
 */
@Provider
public class DirectoryNotFoundExceptionMapper implements ExceptionMapper<DirectoryNotFoundException> {

    @Override
    public Response toResponse(final DirectoryNotFoundException e) {
        // The entity is a ready JSON string rather than the ExceptionEntity object, so no JAX-RS
        // body writer for that type is needed.
        return Response.status(Response.Status.NOT_FOUND)
                .entity(JSONUtil.asJson(new ExceptionEntity(e)))
                .build();
    }
}
